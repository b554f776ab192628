/*
 * Prepares each accepted gateway socket so that length-prefixed protobuf JAMessages reach the
 * frontend handler as objects, and whatever that handler writes goes out as encoded,
 * length-prefixed bytes.
 */
package id.co.cynonex.jonec.agent.service.engine.proxy.jonec;

import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

public class JONECGatewayProxyInitializer extends ChannelInitializer<SocketChannel> {
	/**
	 * This one instance is made with the initializer and added to every connection's pipeline, so
	 * any state it keeps is shared by all connections.
	 */
	private final JONECGatewayProxyFrontendHandler frontendHandler = new JONECGatewayProxyFrontendHandler();

	@Override
	public void initChannel(SocketChannel ch) {
		ChannelPipeline pipeline = ch.pipeline();

		// each JAMessage travels behind a varint32 length
		pipeline.addLast(new ProtobufVarint32FrameDecoder());
		pipeline.addLast(new ProtobufDecoder(JAMessage.getDefaultInstance()));
		pipeline.addLast(new ProtobufVarint32LengthFieldPrepender());
		// Outbound handlers run from tail to head: this encoder turns the message into bytes
		// first, then the prepender above adds their length.
		pipeline.addLast(new ProtobufEncoder());
		pipeline.addLast(frontendHandler);
	}
}
