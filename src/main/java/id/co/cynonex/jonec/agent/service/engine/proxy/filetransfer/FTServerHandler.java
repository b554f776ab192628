/*
 * Serves backup files to clients that send text commands over a Netty channel. Each message names
 * an app, plus either a data type and a date or a file name. If the instance DAO knows the app,
 * its path replaces the default path. The handler builds or locates a zip inside the backup
 * directory and replies with an 8-byte length and then the raw file bytes, or with an ERR line
 * followed by a close.
 */
package id.co.cynonex.jonec.agent.service.engine.proxy.filetransfer;

import id.co.cynonex.jonec.agent.bean.JAAppInstance;
import id.co.cynonex.jonec.agent.dao.impl.JAAppInstanceDaoImpl;
import id.co.cynonex.jonec.agent.dao.intf.JAAppInstanceDao;
import id.co.cynonex.jonec.agent.service.engine.JAServer;
import id.co.cynonex.jonec.agent.util.ZipDirectory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.DefaultFileRegion;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handler implementation for the file transfer server.
 */
@ChannelHandler.Sharable
public class FTServerHandler extends SimpleChannelInboundHandler<String> {
	private static final Logger logger = LogManager.getLogger(FTServerHandler.class);

	private final JAAppInstanceDao jaAppInstanceDao = new JAAppInstanceDaoImpl();

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
	}

	@Override
	public void channelRead0(final ChannelHandlerContext ctx, String msg) throws Exception {
		if ("bye".equals(msg.toLowerCase())) {
			System.out.println("close connection");
			ctx.close();
			return;
		}

		boolean deleteFileAfterTransfer = false;
		String file = "";
		String jonecPath = JAServer.JONEC_PATH;

		// Pattern.quote makes the separator literal even if it contains regex characters. Three or
		// more fields mean app, data type and date; exactly two mean app and file name.
		String[] msgArray = msg.split(Pattern.quote(JAServer.MESSAGE_SEPARATOR));
		if (msgArray.length >= 3) {
			String appName = msgArray[0];
			JAAppInstance jaAppInstance = jaAppInstanceDao.getAppInstance(appName);
			if (jaAppInstance != null) {
				jonecPath = jaAppInstance.getAppPath();
			}
			
			String dataType = msgArray[1];
			String date = msgArray[2];

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// Any data type other than logs, in any letter case, selects the data directory.
			String dir = dataType.equalsIgnoreCase("logs") ? JAServer.LOG_DIR : JAServer.DATA_DIR;
			
			// latest zips the live source directory into today's archive, dir_yyyyMMdd.zip, using
			// the tmp directory; deleteFileAfterTransfer stays false, so that archive is kept
			// after sending.
			if (date.equalsIgnoreCase("latest")) {
				file = jonecPath + "/" + JAServer.BACKUP_DIR + "/" + dir + "_" + sdf.format(new Date()) + ".zip";
				final String sourceDir = jonecPath + "/" + dir;
				final String tmpDir = jonecPath + "/" + JAServer.BACKUP_DIR + "/tmp_" + dir + "_" + sdf.format(new Date());
				logger.info("file: " + file);
				logger.info("sourceDir: " + sourceDir);
				logger.info("tmpDir: " + tmpDir);
				try {
					ZipDirectory.zipDir(sourceDir, file, tmpDir, false);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			} else {
				file = jonecPath + "/" + JAServer.BACKUP_DIR + "/" + dir + "_" + date + ".zip";
				
				final String dirBackup = jonecPath + "/" + JAServer.BACKUP_DIR + "/";
				// Canonical-path check: a date such as ../x that resolves outside the backup
				// directory gets an ERR line and a close before anything is zipped.
				if (!isInsideDir(dirBackup, file)) {
					ctx.writeAndFlush("ERR: Invalid date: " + date + '\n');
					ctx.close();
					return;
				}
				// Only files named dir_DATE_*.zip directly in the backup directory match; the null
				// directory filter keeps listFiles from descending into subdirectories.
				final String prefixData = dir + "_" + date + "_";
				final String suffixData = ".zip";
	
				logger.info("prefixData: " + prefixData);
				logger.info("suffixData: " + suffixData);
	
				IOFileFilter ioFileFilter = new IOFileFilter() {
	
					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith(prefixData) && name.endsWith(suffixData);
					}
	
					@Override
					public boolean accept(File file) {
						return file.getName().startsWith(prefixData) && file.getName().endsWith(suffixData);
					}
	
				};
				Collection<File> coFiles = FileUtils.listFiles(new File(dirBackup), ioFileFilter, null);
				logger.info("coFiles: " + coFiles);
	
				// The matching parts are merged into dir_DATE.zip, which is removed after sending;
				// with no parts no zip is built, so the open below may fail and report ERR.
				if (coFiles.size() > 0) {
					ZipDirectory.zipFiles(coFiles.toArray(new File[coFiles.size()]), file);
	
					deleteFileAfterTransfer = true;
				}
			}
		} else if (msgArray.length >= 2) {
			String appName = msgArray[0];
			JAAppInstance jaAppInstance = jaAppInstanceDao.getAppInstance(appName);
			if (jaAppInstance != null) {
				jonecPath = jaAppInstance.getAppPath();
			}
			
			String fileName = msgArray[1];

			file = jonecPath + "/" + JAServer.BACKUP_DIR + "/" + fileName;
			if (!isInsideDir(jonecPath + "/" + JAServer.BACKUP_DIR, file)) {
				ctx.writeAndFlush("ERR: Invalid file name: " + fileName + '\n');
				ctx.close();
				return;
			}
		}
		
		// With fewer than two fields file stays empty and the open fails with an ERR reply. The
		// finally closes raf only if the length couldn't be read; on success raf stays open for
		// the file region.
		RandomAccessFile raf = null;
		long length = -1;
		try {
			raf = new RandomAccessFile(file, "r");
			length = raf.length();
		} catch (Exception e) {
			ctx.writeAndFlush("ERR: " + e.getClass().getSimpleName() + ": " + e.getMessage() + '\n');
			ctx.close();
			return;
		} finally {
			if (length < 0 && raf != null) {
				raf.close();
			}
		}
		// Framing: an 8-byte big-endian length goes first, so the client knows how many file bytes
		// follow.
		ByteBuf bbLength = ctx.alloc().buffer(8);
		bbLength.writeLong(length);
		ctx.writeAndFlush(bbLength);
		logger.info("raf.length(): " + raf.length());
		ctx.writeAndFlush(new DefaultFileRegion(raf.getChannel(), 0, length));

		if (deleteFileAfterTransfer) {
			logger.info("delete file => " + file);
            new File(file).delete();
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();
	}

	/**
	 * Resolves both paths canonically, collapsing .. segments, then accepts only strict
	 * descendants of base, so base itself is rejected; throws IOException if resolution fails.
	 */
	private static boolean isInsideDir(String baseDir, String path) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}
}
