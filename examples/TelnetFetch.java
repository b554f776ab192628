import id.co.cynonex.jonec.agent.service.engine.telnet.TelnetClientInitializer;
import id.co.cynonex.jonec.agent.service.engine.telnet.TelnetServerHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * The telnet fetch pair on a loopback port: TelnetServerHandler serves the JONEC folder of
 * ja_server.properties, and the client writes <dataType>_<date>.zip (default data_latest.zip)
 * into the working directory.
 */
public class TelnetFetch {
	public static void main(String[] args) throws Exception {
		String dataType = args.length > 0 ? args[0] : "data";
		String date = args.length > 1 ? args[1] : "latest";
		EventLoopGroup group = new NioEventLoopGroup();
		try {
			Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						public void initChannel(SocketChannel ch) {
							ch.pipeline().addLast(new DelimiterBasedFrameDecoder(8192, Delimiters.lineDelimiter()),
									new StringDecoder(), new StringEncoder(), new TelnetServerHandler());
						}
					}).bind("127.0.0.1", 0).sync().channel();
			int port = ((InetSocketAddress) server.localAddress()).getPort();

			// the client asks for the file, writes it and says bye; the server then closes the connection
			new Bootstrap().group(group).channel(NioSocketChannel.class)
					.handler(new TelnetClientInitializer(null, dataType, date))
					.connect("127.0.0.1", port).sync().channel().closeFuture().sync();
			server.close().sync();

			File zip = new File(dataType + "_" + date + ".zip");
			System.out.println("wrote " + zip.getAbsolutePath() + " (" + zip.length() + " bytes)");
		} finally {
			group.shutdownGracefully();
		}
	}
}
