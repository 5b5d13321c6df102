/*
 * Tracks which channels subscribe to which multicast service names and delivers multicast messages
 * to them, to the twins and to the multicast servers. Subscriptions are kept as two indexes, name
 * to ChannelGroup and channel to names, changed together under subscriptionLock so unsubscribeAll
 * can find every group of a channel. dispatchMulticast stamps a message that starts here with this
 * switch's name, a reply path and a new request id; relayMulticast handles one arriving from
 * elsewhere, extends its reply path and drops repeats per origin switch before forwarding to the
 * twins. Both deliver to local channels through dispatchToChannels.
 */
package cl.mivavel.app.core;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.link.Hub;
import cl.mivavel.app.lmcast.LmcastServer;
import cl.mivavel.app.util.AppLogger;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.message.Message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Multicast subscription and dispatch manager.
 */
final class MulticastDispatcher {
	
	/**
	 * Read without the lock by dispatch, dump and listNames; a group is removed as soon as its
	 * last channel leaves.
	 */
	private final ConcurrentHashMap<String, ChannelGroup> groupsByName;
	/**
	 * Plain HashMap, touched only while subscriptionLock is held.
	 */
	private final Map<Channel, Set<String>> namesByChannel;
	private final ReentrantLock subscriptionLock;
	/**
	 * Highest request id accepted so far per origin switch name, guarded by requestLock.
	 */
	private final Map<String, Integer> lastRequestIds;
	private final ReentrantLock requestLock;
	/**
	 * Starts at 0, so the first multicast sent gets request id 1.
	 */
	private final AtomicInteger requestIdCounter;
	private final AtomicInteger addCount;
	private final AtomicInteger removeCount;
	private final AtomicInteger dispatchedCount;
	private final SwitchRunner registry;

	MulticastDispatcher(SwitchRunner registry) {
		this.registry = registry;
		this.requestLock = new ReentrantLock();
		this.subscriptionLock = new ReentrantLock();
		this.groupsByName = new ConcurrentHashMap<>(500, 0.5F);
		this.lastRequestIds = new HashMap<>(20, 0.5F);
		this.namesByChannel = new HashMap<>(500, 0.5F);
		this.requestIdCounter = new AtomicInteger(0);
		this.addCount = new AtomicInteger(0);
		this.removeCount = new AtomicInteger(0);
		this.dispatchedCount = new AtomicInteger(0);
	}
	
	final void subscribe(String name, Channel channel) {
		subscriptionLock.lock();
		try {
			// A stopped channel is ignored, so it enters neither index.
			if (channel.isStopped())
				return;
			// Creates the group on the first subscription to a name; the dispatcher-wide add
			// counter moves only when the channel was not already a member.
			ChannelGroup group = groupsByName.computeIfAbsent(name, ChannelGroup::new);
			if (group.addChannel(channel))
				addCount.incrementAndGet();
			Set<String> names = namesByChannel.get(channel);
			if (names == null) {
				names = new HashSet<>();
				namesByChannel.put(channel, names);
			}
			names.add(name);
		} finally {
			subscriptionLock.unlock();
		}
	}
		
	final void unsubscribe(String name, Channel channel) {
		subscriptionLock.lock();
		try {
			ChannelGroup group = groupsByName.get(name);
			if (group != null) {
				if (group.removeChannel(channel))
					removeCount.incrementAndGet();
				// Drops the empty group so dispatch and listings stop seeing the name.
				if (group.getChannels().isEmpty())
					groupsByName.remove(name);
			}
			Set<String> names = namesByChannel.get(channel);
			if (names != null) {
				names.remove(name);
				if (names.isEmpty())
					namesByChannel.remove(channel);
			}
		} finally {
			subscriptionLock.unlock();
		}
	}
	
	final void unsubscribeAll(Channel channel) {
		subscriptionLock.lock();
		try {
			// Removing the reverse entry first yields every name this channel joined, so each
			// group is cleaned without scanning all groups.
			Set<String> names = namesByChannel.remove(channel);
			if (names == null || names.isEmpty())
				return;
			for (String n : names) {
				ChannelGroup group = groupsByName.get(n);
				if (group != null) {
					if (group.removeChannel(channel))
						removeCount.incrementAndGet();
					if (group.getChannels().isEmpty())
						groupsByName.remove(n);
				}
			}
		} finally {
			subscriptionLock.unlock();
		}
	}
	
	final void dispatchMulticast(MivaVelMessage request) throws Exception {
		String name = request.getLabel(Message.Label.ServiceName);
		if (name == null || name.isEmpty())
			throw new IllegalArgumentException("Multicast missing ServiceName");
		String switchName = registry.getConfig().getMivaVelName();
		// Example: switch name SW1 gives reply path "/SW1/".
		String sname = "/" + switchName + "/";
		String rid = Integer.toString(requestIdCounter.incrementAndGet());
		request.setType(Message.Type.Multicast);
		request.setOperCode(85);
		request.putLabel(Message.Label.SwitchName, switchName);
		request.putLabel(Message.Label.ReplyPath, sname);
		request.putLabel(Message.Label.RequestId, rid);

		dispatchToChannels(name, request);
		ByteBuffer buffer = null;

		for (Hub twin : registry.getTwins()) {
			try {
				// Each twin gets the buffer returned by the previous one, starting from null; a
				// failing twin is logged and the rest still receive the message.
				buffer = twin.dispatchMulticast(sname, request, buffer);
			} catch (Throwable e) {
				AppLogger.severe(e, "Error dispatching multicast %s", name);
			}
		}
		
		// Multicast servers get the stamped request directly, and their errors are logged per
		// server as well.
		for (LmcastServer mcast : registry.getMulticasts()) {
			try {
				mcast.broadcast(request);
			} catch (Throwable e) {
				AppLogger.severe(e, "Error dispatching multicast %s", name);
			}
		}
	}
	
	final void relayMulticast(MivaVelMessage request) throws Exception {
		String name = request.getLabel(Message.Label.ServiceName);
		if (name == null || name.isEmpty())
			throw new IllegalArgumentException("Multicast missing ServiceName");
		request.setType(Message.Type.Multicast);
		request.setOperCode(85);

		dispatchToChannels(name, request);
		ByteBuffer buffer = null;
		
		Collection<Hub> twins = registry.getTwins();
		// Forwarding to twins needs the reply path, switch name and request id labels; if any is
		// missing, the message has already reached local channels and the method just returns.
		if (twins != null && twins.size() != 0) {
			String rpath = request.getLabel(Message.Label.ReplyPath);
			if (rpath == null || rpath.isEmpty())
				return;
			String sname = request.getLabel(Message.Label.SwitchName);
			if (sname == null || sname.isEmpty())
				return;
		    String rid = request.getLabel(Message.Label.RequestId);
			if (rid == null || rid.isEmpty())
				return;
			// A non-numeric request id throws NumberFormatException to the caller.
			int id = Integer.parseInt(rid);
			requestLock.lock();
			try {
				// drop requests already seen from this switch
				Integer lastId = lastRequestIds.get(sname);
				// Example: with 7 recorded for SW1, ids 5 and 7 are dropped while 8 is accepted
				// and recorded.
				if (lastId != null && lastId >= id)
					return;
				// save incoming id if we accept this message
				lastRequestIds.put(sname, id);
			} finally {
				requestLock.unlock();
			}
			
			// Appends this switch to the path, so "/SW1/" received on SW2 becomes "/SW1/SW2/".
			rpath += registry.getConfig().getMivaVelName() + "/";
			request.putLabel(Message.Label.ReplyPath, rpath);

			for (Hub twin : twins) {
				try {
					buffer = twin.dispatchMulticast(rpath, request, buffer);
				} catch (Throwable e) {
					AppLogger.severe(e, "Error dispatching multicast %s", name);
				}
			}
		}
	}
	
	/**
	 * Sends to the local channels of the group. Non-persistent channels each encode the message with
	 * their own codec.
	 */
	private void dispatchToChannels(String name, MivaVelMessage request) throws Exception {
		ChannelGroup group = groupsByName.get(name);
		if (group == null)
			return;
		MivaVelMessage msg = null;
		// Iterates a copy-on-write snapshot, so a concurrent subscribe or unsubscribe does not
		// disturb the loop.
		for (Channel channel : group.getChannels()) {
			boolean third = channel.isPersistent(); // send a full message
			if (third) {
				// Built once per dispatch and shared by all persistent channels: the text is a
				// 10-byte field holding the service name in Latin-1, cut or space-padded to 10,
				// followed by the request's text bytes. Example: "PRICES" gives "PRICES" plus four
				// spaces, then the text.
				if (msg == null) {
					byte[] nbytes = name.getBytes(CodecUtils.LATIN1_CHARSET);
					int nlen = Math.min(nbytes.length, 10);
					msg = new MivaVelMessage();
					msg.setType(Message.Type.Multicast);
					msg.setOperCode(85);
					msg.putLabel(Message.Label.LayoutName, request.getLabel(Message.Label.LayoutName));
					byte[] bytes = request.getTextBytes();
					int tlen = bytes != null ? bytes.length : 0;
					byte[] tbytes = new byte[tlen + 10];
					System.arraycopy(nbytes, 0, tbytes, 0, nlen);
					for (int i = nlen; i < 10; i++)
						tbytes[i] = ' ';
					if (bytes != null && tlen > 0)
						System.arraycopy(bytes, 0, tbytes, 10, tlen);
					msg.setTextBytes(tbytes);
				}
				try {
					channel.writeMessage(msg, null);
					dispatchedCount.incrementAndGet();
					group.incrementDispatchCount();
				} catch (Throwable e) { // will continue
					AppLogger.severe(e, "Error dispatching multicast %s", name);
				}
				continue;
			}
			try {
				// Counters rise only when encoding and the async write call return without
				// throwing; a failure is logged and the loop moves on.
				channel.writeBufferAsync(channel.encodeMessage(request));
				dispatchedCount.incrementAndGet();
				group.incrementDispatchCount();
			} catch (Throwable e) {
				AppLogger.severe(e, "Error dispatching multicast %s", name);
			} 
		}
	}

	final void dumpStatus(ScriptParser ctx, String args) throws Exception {
		if (ctx == null)
			throw new NullPointerException("parser context is null");		
		int groupCount = groupsByName.size();
		ctx.print("Multicasts:%d add:%d remove:%d dispatched:%d%n", groupCount, addCount.get(), removeCount.get(), dispatchedCount.get());
		// Null args prints the totals only; "*" lists every group sorted by name with its
		// channels, "+" lists every group without channels, and any other value is taken as one
		// group name shown with its channels.
		if (args != null) {
			boolean listChannels = "*".equals(args);
			if (listChannels || "+".equals(args)) { // list all
				Set<String> names = groupsByName.keySet();
				ArrayList<String> keys = new ArrayList<>(names);
				Collections.sort(keys);
				for (String key : keys)
					dumpGroup(ctx, key, listChannels);
				return;
			}
			dumpGroup(ctx, args, true);
		}
	}
	
	private void dumpGroup(ScriptParser ctx, String key, boolean showChannels) throws Exception {
		ChannelGroup gp = groupsByName.get(key);
		if (gp == null)
			return;
		Set<Channel> set = gp.getChannels();
		int count = set.size();
		if (count == 0)
			return; // possible since dump is not locked on subscription changes
		ctx.print("%s: channels:%d add:%d remove:%d dispatched:%d%n", key, count, gp.getAddCount(), 
				gp.getRemoveCount(), gp.getDispatchCount());
		if (showChannels) {
			for (Channel channel : set) {
				ctx.print("  %-16s %-14s %-16s   %s%n", channel.getId(), channel.getDisplayName(), channel.getState(), channel.getDescription());
			}
		}
	}
	
	/**
	 * Returns tab-separated group names in map order, unsorted: all of them for null or empty
	 * text, otherwise those that match text as a whole regular expression; a bad pattern throws
	 * PatternSyntaxException.
	 */
	final String listNames(String text) {
		StringBuilder out = new StringBuilder(128);
		if (text == null || text.isEmpty()) {
			for (String key : groupsByName.keySet()) {
				if (out.length() > 0)
					out.append('\t');
				out.append(key);
			}
		} else {
			Pattern regex = Pattern.compile(text);
			for (String key : groupsByName.keySet()) {
				Matcher m = regex.matcher(key);
				if (m.matches()) {
					if (out.length() > 0)
						out.append('\t');
					out.append(key);
				} 
			}		
		}
		return out.toString();		
	}
		
}
