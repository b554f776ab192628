/*
 * Builds each client channel's pipeline. Outgoing strings are encoded to bytes, and incoming bytes
 * reach the handler undecoded, since it needs the raw length header and the file content.
 */
package id.co.cynonex.jonec.agent.service.engine.telnet;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.ssl.SslContext;

public class TelnetClientInitializer extends ChannelInitializer<SocketChannel> {

	private static final StringDecoder DECODER = new StringDecoder();
	private static final StringEncoder ENCODER = new StringEncoder();
	private final SslContext sslCtx;
	private final String dataType;
	private final String dataDate;

	public TelnetClientInitializer(SslContext sslCtx, String dataType, String dataDate) {
		this.sslCtx = sslCtx;
		this.dataType = dataType;
		this.dataDate = dataDate;
	}

	@Override
	public void initChannel(SocketChannel ch) {
		ChannelPipeline pipeline = ch.pipeline();

		// the encoder is static as it is sharable
		pipeline.addLast(ENCODER);
		// A new handler per channel, because it holds that download's open file and counters.
		pipeline.addLast(new TelnetClientHandler(dataType, dataDate));
	}
}
