/*
 * Relays the backend side of one proxied connection. Each message the RSA gateway sends is written
 * to the client channel. The next read from the gateway is requested only after that write
 * succeeds, so the gateway is read no faster than the client takes the data.
 */
package id.co.cynonex.jonec.agent.service.engine.proxy.rsa;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Writes what the RSA gateway answers back to the client's channel.
 */
public class RSAGatewayProxyBackendHandler extends ChannelInboundHandlerAdapter {
	private final Channel inboundChannel;

	public RSAGatewayProxyBackendHandler(Channel inboundChannel) {
		this.inboundChannel = inboundChannel;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		// Requests the first read; every later read comes from the write listener in channelRead.
		ctx.read();
	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, Object msg) {
		inboundChannel.writeAndFlush(msg).addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) {
				if (future.isSuccess()) {
					// was able to flush out data, start to read the next chunk
					ctx.channel().read();
				} else {
					// A failed write closes the client channel, since this future belongs to that
					// channel.
					future.channel().close();
				}
			}
		});
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		RSAGatewayProxyFrontendHandler.closeOnFlush(inboundChannel);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		RSAGatewayProxyFrontendHandler.closeOnFlush(ctx.channel());
	}
}
