package id.co.cynonex.jonec.agent.service.engine.proxy.rsa;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

public class RSAGatewayProxyInitializer extends ChannelInitializer<SocketChannel> {

	@Override
	public void initChannel(SocketChannel ch) {
		// a new frontend handler per connection: it keeps the outbound channel of that connection
		ch.pipeline().addLast(new RSAGatewayProxyFrontendHandler());
	}
}
