/*
 * Starts a Netty TCP server on the agent's JONEC port: one boss thread accepts connections and the
 * worker group serves them. Each child channel gets its pipeline from a new
 * JONECGatewayProxyInitializer. startProxy blocks only until the bind completes and throws if it
 * fails; stopProxy shuts down both groups, which are created along with the object.
 */
package id.co.cynonex.jonec.agent.service.engine.proxy.jonec;

import id.co.cynonex.jonec.agent.service.engine.JAServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

public class JONECGatewayProxy {
	private EventLoopGroup bossGroup = new NioEventLoopGroup(1);
	private EventLoopGroup workerGroup = new NioEventLoopGroup();
	
	public void startProxy() throws Exception {
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
         .channel(NioServerSocketChannel.class)
         .handler(new LoggingHandler(LogLevel.INFO))
         .childHandler(new JONECGatewayProxyInitializer())
         ;

        // Start the server.
        b.bind(JAServer.JONEC_AGENT_PORT).sync().channel();
        
	}
	
	public void stopProxy() {
		bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
	}
}
