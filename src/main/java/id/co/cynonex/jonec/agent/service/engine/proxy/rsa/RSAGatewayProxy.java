/*
 * Starts a Netty TCP server on the RSA agent port with one accepting boss thread and a worker
 * group, and builds each child pipeline with RSAGatewayProxyInitializer. Child channels have
 * auto-read turned off, so nothing is read from a client until a handler explicitly calls read.
 * stopProxy shuts both groups down.
 */
package id.co.cynonex.jonec.agent.service.engine.proxy.rsa;

import id.co.cynonex.jonec.agent.service.engine.JAServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

public class RSAGatewayProxy {
	private EventLoopGroup bossGroup = new NioEventLoopGroup(1);
	private EventLoopGroup workerGroup = new NioEventLoopGroup();
	
	public void startProxy() throws Exception {
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
         .channel(NioServerSocketChannel.class)
         .handler(new LoggingHandler(LogLevel.INFO))
         .childHandler(new RSAGatewayProxyInitializer())
         .childOption(ChannelOption.AUTO_READ, false)
         ;

        // Start the server.
        b.bind(JAServer.RSA_AGENT_PORT).sync().channel();
	}
	
	public void stopProxy() {
		bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
	}
}
