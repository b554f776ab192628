/*
 * Runs a Netty TCP server on JAServer.FT_AGENT_PORT. The one-thread boss group accepts connections
 * and the worker group serves them. Each connection is framed into lines, decoded and encoded as
 * strings, and passed to the single FTServerHandler. stopProxy ends the server by shutting both
 * groups down.
 */
package id.co.cynonex.jonec.agent.service.engine.proxy.filetransfer;

import id.co.cynonex.jonec.agent.service.engine.JAServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

public class FTServer {
	private EventLoopGroup bossGroup = new NioEventLoopGroup(1);
	private EventLoopGroup workerGroup = new NioEventLoopGroup();
	private final FTServerHandler ftServerHandler = new FTServerHandler();
	
	/**
	 * Returns once the port is bound, without waiting for close; with no host given, it listens on
	 * all local addresses.
	 */
	public void startProxy() throws Exception {
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
         .channel(NioServerSocketChannel.class)
         .handler(new LoggingHandler(LogLevel.INFO))
         .childHandler(new ChannelInitializer<SocketChannel>() {
        	 @Override
        	 public void initChannel(SocketChannel ch) {
        		 // one request a line
        		 ChannelPipeline pipeline = ch.pipeline();
        		 // Lines end at \n or \r\n; a longer frame than 8192 bytes is rejected with a
        		 // TooLongFrameException.
        		 pipeline.addLast(new DelimiterBasedFrameDecoder(8192, Delimiters.lineDelimiter()));
        		 pipeline.addLast(new StringDecoder());
        		 pipeline.addLast(new StringEncoder());
        		 pipeline.addLast(ftServerHandler);
        	 }
         })
         ;

        // Start the server.
        b.bind(JAServer.FT_AGENT_PORT).sync().channel();
	}
	
	public void stopProxy() {
		bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
	}
}
