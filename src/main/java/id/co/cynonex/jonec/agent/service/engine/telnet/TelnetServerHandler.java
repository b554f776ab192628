/*
 * Server side of the file download. Each line names a data type and a date; the handler picks the
 * matching zip in the backup directory, building it first for "latest", then sends its 8-byte
 * length followed by its contents. Errors go back as one "ERR:" line, and a "bye" line closes the
 * connection.
 */
package id.co.cynonex.jonec.agent.service.engine.telnet;

import id.co.cynonex.jonec.agent.service.engine.JAServer;
import id.co.cynonex.jonec.agent.util.ZipDirectory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.DefaultFileRegion;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ChannelHandler.Sharable
public class TelnetServerHandler extends SimpleChannelInboundHandler<String>{

	static final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	
	private static final Logger logger = LogManager.getLogger(TelnetServerHandler.class);
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		channels.add(ctx.channel());
	}
	
	@Override
	public void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {
		
		if ("bye".equals(msg.toLowerCase())) {
			System.out.println("close connection");
			ctx.close();
			return;
		}
		
		// Stays empty when the line has no separator, so opening it fails and the client gets an
		// ERR reply.
		String file="";
		
		String[] msgArray = msg.split(Pattern.quote(JAServer.MESSAGE_SEPARATOR));
		if (msgArray.length >= 2){
			String dataType = msgArray[0];
			String date = msgArray[1];
		
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// Any type other than "log", in any letter case, reads the data directory.
			String dir = dataType.equalsIgnoreCase("log") ? JAServer.LOG_DIR : JAServer.DATA_DIR;
			
			if (date.equalsIgnoreCase("latest")){
				file = JAServer.JONEC_PATH +  "/" + JAServer.BACKUP_DIR + "/" + dir +"_" + sdf.format(new Date()) + ".zip";
				// The live directory is handed to ZipDirectory.zipDir with today's
				// yyyyMMdd-stamped zip as the target, instead of looking up an existing backup.
				ZipDirectory.zipDir(JAServer.JONEC_PATH + "/" + dir, file, JAServer.JONEC_PATH + "/" + JAServer.BACKUP_DIR + "/tmp_" + dir + "_" + sdf.format(new Date()), false);
			} else{
				file = JAServer.JONEC_PATH +  "/" + JAServer.BACKUP_DIR + "/" + dir +"_" + date + ".zip";
				// The date comes from the client, so ".." segments in it can resolve to a path
				// outside the backup directory; such lines are refused.
				if (!isInsideDir(JAServer.JONEC_PATH + "/" + JAServer.BACKUP_DIR, file)) {
					ctx.writeAndFlush("ERR: invalid date: " + date + '\n');
					return;
				}
			}
		}
		
		RandomAccessFile raf = null;
		// -1 marks a failed open, so finally closes the file only then; on success it stays open
		// for the file region.
		long length = -1;
		try {
			raf = new RandomAccessFile(file, "r");
			length = raf.length();
			
		
		} catch (Exception me){
			ctx.writeAndFlush("ERR: " + me.getClass().getSimpleName() + ": " + me.getMessage() + '\n');
			return;
		} finally {
			if (length < 0 && raf != null) {
				raf.close();
			}
		}
		
		// send the 8-byte file length first, then the file content
		ByteBuf bbLength = ctx.alloc().buffer(8);
		bbLength.writeLong(length);
		ctx.writeAndFlush(bbLength);
		
		logger.info("raf.length(): " + raf.length());
		
		ctx.writeAndFlush(new DefaultFileRegion(raf.getChannel(), 0, length));
			
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
	 * elements, so a sibling such as backup2 does not count as inside backup.
	 */
	private static boolean isInsideDir(String baseDir, String path) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();
	}
}
