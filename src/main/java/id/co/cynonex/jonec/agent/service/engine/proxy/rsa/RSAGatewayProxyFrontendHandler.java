/*
 * Relays each client connection to one of the configured RSA gateways. On activation the handler
 * picks a gateway round-robin through a static counter and connects on the client's own event
 * loop. A failed connect is retried a second later against the next gateway, until a retry limit
 * closes the client. Auto-read is off on both sides, so the client is read once after the gateway
 * connects and again only after each chunk is written to the gateway, which keeps one chunk in
 * flight at a time.
 */
package id.co.cynonex.jonec.agent.service.engine.proxy.rsa;

import id.co.cynonex.jonec.agent.service.engine.JAServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RSAGatewayProxyFrontendHandler extends ChannelInboundHandlerAdapter {
    /**
     * Set in channelActive and replaced on each retry, so it refers to the most recent connect
     * attempt.
     */
    private Channel outboundChannel;

    private final List<InetSocketAddress> sockAddrList = new ArrayList<InetSocketAddress>();
    
    /**
     * Set once a gateway connect succeeds; the retry branch runs only while it is false.
     */
    private volatile boolean connected;
    // shared by the handlers of all clients, so that each new client goes on to the next gateway
    private static volatile int indexConnection = 0;

    /**
     * Retry budget per gateway: the client is closed at the failure that pushes the count past
     * maxretries times the gateway count, e.g. the 16th failure with three gateways.
     */
    final int maxretries = 5;

	private static final Logger logger = LogManager.getLogger(RSAGatewayProxyFrontendHandler.class);
    
    /**
     * Each handler parses RSA_GATEWAY_IPS, a comma-separated list of host:port entries, into its
     * own address list; an entry without a colon or with a non-numeric port throws here.
     */
    public RSAGatewayProxyFrontendHandler() {
    	// parse the host and port
        String[] splitIps = JAServer.RSA_GATEWAY_IPS.split(Pattern.quote(","));    	
        for (int i=0; i<splitIps.length; i++) {
        	String[] ipArr = splitIps[i].split(Pattern.quote(":"));
        	final String host = ipArr[0];
        	final int port = Integer.parseInt(ipArr[1]);
        	
        	logger.info("host: " + host + ", port: " + port);
        	System.out.println("host: " + host + ", port: " + port);
        	sockAddrList.add(new InetSocketAddress(host, port));
        }
    }
    
    @Override
    public void channelActive(final ChannelHandlerContext ctx) {
    	logger.info("RSAGatewayProxyFrontendHandler - channelActive");
    	System.out.println("ThreadId: " + Thread.currentThread().getId() + " RSAGatewayProxyFrontendHandler - channelActive");
        final Channel inboundChannel = ctx.channel();
        final AtomicInteger count = new AtomicInteger();

        Bootstrap b = new Bootstrap();
        b.group(inboundChannel.eventLoop())
         .channel(ctx.channel().getClass())
         .handler(new RSAGatewayProxyBackendHandler(inboundChannel))
         .option(ChannelOption.AUTO_READ, false);
        
        // Post-increment then modulo: with two gateways, counter values 0, 1, 2, 3 map to indexes
        // 0, 1, 0, 1.
        int index = indexConnection++ % sockAddrList.size();
        InetSocketAddress address = sockAddrList.get(index);
        System.out.println("Connecting to => hostName: " + address.getHostName() + " port: " + address.getPort());
        ChannelFuture f = b.connect(address);
        // Stored before the connect completes; client reads start only once it succeeds.
        outboundChannel = f.channel();
        f.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (future.isSuccess()) {
                	// connection complete start to read first data
                	System.out.println("ThreadId: " + Thread.currentThread().getId() + " Outbound channel connected");
                	inboundChannel.read();
                	connected = true;
                } else {
                	if (!connected) {
                        // One counter and one listener serve every attempt for this client, so the
                        // limit counts failures across all gateways together.
                        if (count.incrementAndGet() > maxretries * sockAddrList.size()) {
                            System.out.println("fails to connect even after maxretries do something");
                            inboundChannel.close();
                        } else {
                            double sleepSeconds = 1.0;
                            System.out.println("ThreadId: " + Thread.currentThread().getId() + " Attempt to connect within " + sleepSeconds + " seconds");
                            // The same listener is attached to the next attempt so that the retry
                            // count carries over.
                            final ChannelFutureListener retryListener = this;
                            // the next attempt is scheduled on the event loop, which goes on serving its other connections meanwhile
                            inboundChannel.eventLoop().schedule(new Runnable() {
                                @Override
                                public void run() {
                                    logger.info("indexConnection2: " + indexConnection);
                                    // Each retry advances the shared counter, so retries rotate
                                    // through the gateways together with other clients' connects.
                                    int index = indexConnection++ % sockAddrList.size();
                                    InetSocketAddress address = sockAddrList.get(index);
                                    System.out.println("hostName: " + address.getHostName() + " port: " + address.getPort());
                            
                                	// start again to next connection!
                                    Bootstrap b = new Bootstrap();
                                    b.group(inboundChannel.eventLoop())
                                     .channel(inboundChannel.getClass())
                                     .handler(new RSAGatewayProxyBackendHandler(inboundChannel))
                                     .option(ChannelOption.AUTO_READ, false);
                                    ChannelFuture f = b.connect(address);
                                    outboundChannel = f.channel();
                                    f.addListener(retryListener);
                                }
                            }, (long)(sleepSeconds * 1000), TimeUnit.MILLISECONDS);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) {
        if (outboundChannel.isActive()) {
            // On write failure the gateway channel is closed; on success the client is read once
            // more.
            outboundChannel.writeAndFlush(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    if (future.isSuccess()) {
                        // was able to flush out data, start to read the next chunk
                        ctx.channel().read();
                    } else {
                        future.channel().close();
                    }
                }
            });
        } else {
            // the gateway's connection is gone: the data can't be relayed
            ReferenceCountUtil.release(msg);
        }
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Null only if the client goes inactive before channelActive set it; otherwise the gateway
        // side is closed after its pending writes flush.
        if (outboundChannel != null) {
        	closeOnFlush(outboundChannel);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // An exception on the client side closes the client channel after its pending writes; the
        // gateway side then closes through channelInactive.
        cause.printStackTrace();
        closeOnFlush(ctx.channel());
    }

    /**
     * Closes the specified channel after all queued write requests are flushed.
     */
    static void closeOnFlush(Channel ch) {
        // An empty buffer is queued behind earlier writes and CLOSE runs when it completes, so
        // queued data is sent first; an inactive channel is left alone.
        if (ch.isActive()) {
            ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
