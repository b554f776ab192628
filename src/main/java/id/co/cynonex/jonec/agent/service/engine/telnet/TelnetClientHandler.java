/*
 * Client side of a file download. On connect it sends the type and date as one line, then writes
 * the raw reply into a local zip named type_date.zip. The reply is an 8-byte length followed by
 * the file bytes. Counters kept across reads tell when the whole file has arrived; the handler
 * then closes the file and sends "bye" so the server closes the connection.
 */
package id.co.cynonex.jonec.agent.service.engine.telnet;

import id.co.cynonex.jonec.agent.service.engine.JAServer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@ChannelHandler.Sharable
public class TelnetClientHandler extends SimpleChannelInboundHandler<Object> {

	private final String dataType;
	private final String dataDate;
	private final String fileOut;
	private RandomAccessFile writer;
	private FileChannel fileChannel;
	/**
	 * fileSize is the byte total the server announced and readFileSize is the bytes written so
	 * far. counter is 0 only while the next chunk should start with the length.
	 */
	private long fileSize = 0;
	private long readFileSize = 0;
	private int counter = 0;
	
	public TelnetClientHandler(String dataType, String dataDate) {
		super();
		this.dataType = dataType;
		this.dataDate = dataDate;
		this.fileOut = dataType + "_" + dataDate +  ".zip";
		try {
			writer = new RandomAccessFile(fileOut, "rw");
			fileChannel = writer.getChannel() ;
		} catch (FileNotFoundException e) {
			// the pipeline isn't set up, and the connection is closed before the file is asked for
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		System.err.println("channelRead");
		ByteBuf buf = (ByteBuf) msg;
		byte[] bytes = new byte[buf.readableBytes()];
		buf.readBytes(bytes);
		
		// the first chunk starts with the 8-byte file length
		int offset = 0;
		if(counter==0){
			// Read big-endian, matching the server's ByteBuf.writeLong; the first chunk must hold
			// at least 8 bytes.
			fileSize = ByteBuffer.wrap(bytes,0,8).getLong();			
			offset = 8;
		}
		fileChannel.write(ByteBuffer.wrap(bytes,offset,bytes.length-offset));
		readFileSize += bytes.length - offset;
		
		// Example: a 1000-byte file arrives as 512 then 496 bytes. The first chunk writes 504 and
		// sets counter to 1. The second brings the total to 1000, equal to fileSize, so the
		// download ends.
		if(readFileSize >= fileSize){
			System.out.println("readFileSize: " + readFileSize);
			counter = 0;
			writer.close();
			ctx.writeAndFlush("bye"+ "\r\n");
		}else{
			counter++;
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// a file not received in whole is closed as well
		writer.close();
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		
		String fileName = dataType + JAServer.MESSAGE_SEPARATOR + dataDate;
		ctx.writeAndFlush(fileName + "\r\n");
		
	}
}
