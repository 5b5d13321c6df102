/*
 * Maps component names to managed components and serves lazily built, unmodifiable views of them:
 * all components sorted by name, subsets filtered by type, and servers in two sort orders. Each
 * view is built under one reentrant lock on first request and kept until register or a matching
 * unregister clears every cache, so the next request rebuilds it from the current map. The
 * filtered views are derived from the name-sorted view, so they keep name order.
 */
package cl.mivavel.app.core;

import cl.mivavel.app.aca.AcaClient;
import cl.mivavel.app.aca.LtermServer;
import cl.mivavel.app.channel.Connector;
import cl.mivavel.app.connection.DeviceListener;
import cl.mivavel.app.legacy.GatewayService;
import cl.mivavel.app.legacy.LegacyServerAcceptor;
import cl.mivavel.app.legacy.ServerAcceptor;
import cl.mivavel.app.legacy.MivavelService;
import cl.mivavel.app.legacy.RebootService;
import cl.mivavel.app.legacy.Server;
import cl.mivavel.app.link.Hub;
import cl.mivavel.app.link.TwinServer;
import cl.mivavel.app.lmcast.LmcastServer;
import cl.mivavel.app.util.AppLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registry of managed components keyed by name.
 * 
 * <p>Keeps cached views of the components, sorted and filtered by type;
 * the caches are cleared whenever a component is added or removed.
 * 
 */
final class ManagedRegistry {
	
	/**
	 * Concurrent map read without the lock; only the cached views below are guarded by lock.
	 */
	private final ConcurrentHashMap<String, ManagedComponent> managed;
	private Collection<Connector<?>> cachedDevices;
	private Collection<LmcastServer> cachedMulticasts;
	/**
	 * getServers fills cachedClients, getSortedServers fills cachedServers and
	 * getSortedServersByKind fills cachedSortedServers.
	 */
	private Collection<Server> cachedServers;
	private Collection<Hub> cachedTwins;
	private Collection<Server> cachedSortedServers;
	private Collection<ManagedComponent> cachedSortedManaged;
	private Collection<Server> cachedClients;
	/**
	 * Guards every cached field; being reentrant lets the filtered getters call getAllManaged
	 * while they already hold it.
	 */
	private final ReentrantLock lock;
	
	/**
	 * Registers the built-in components. Each name must be unique, or register throws. Some of
	 * them are hidden before they are registered.
	 */
	ManagedRegistry(SwitchRunner registry) throws Exception {
		// The lock and map must exist before the first register call below, which uses both.
		this.lock = new ReentrantLock();
		this.managed = new ConcurrentHashMap<>(100, 0.5F);
		register(new ServerAcceptor(registry, "SERVERS", -20));
		LegacyServerAcceptor server = new LegacyServerAcceptor(registry, "LSERVERS", -20);
		server.setHidden(true);
		register(server);
		LmcastServer mcast = new LmcastServer(registry, "LMCASTS", -10);
		mcast.setHidden(true);
		register(mcast);
		register(new GatewayService(registry, "GATEWA", 0));
		register(new MivavelService(registry, "MIVAVEL", 0));
		register(new RebootService(registry, "PDTSER", 0));
		register(new Hub(registry, "TWINS", 10));
		TwinServer allTwins = new TwinServer(registry, "LTWINS", 10);
		allTwins.setHidden(true);
		register(allTwins);
		register(new LtermServer(registry, "CLIENTS", 20));
		AcaClient allAcliServers = new AcaClient(registry, "LCLIENTS", 20);
		allAcliServers.setHidden(true);
		register(allAcliServers);
		register(new DeviceListener(registry, "DEVICES", 30));
	}
	
	/**
	 * Throws NullPointerException for a null or empty name and returns null when nothing is
	 * registered under it.
	 */
	final ManagedComponent getManaged(String name) {
		if (name == null || name.isEmpty())
			throw new NullPointerException("managed name is null or empty");
		return managed.get(name);
	}
	
	/**
	 * Returns null both when the name is absent and when the component under it is not a Server.
	 */
	final Server getServer(String name) {
		if (name == null || name.isEmpty())
			throw new NullPointerException("server name is null or empty");		
		ManagedComponent managed = this.managed.get(name);
		if (managed instanceof Server)
			return (Server) managed;		
		return null;
	}
	
	/**
	 * putIfAbsent makes the uniqueness check and the insert one atomic step, so two registers with
	 * the same name cannot both succeed; the loser gets a SwitchException and the caches are left
	 * as they were.
	 */
	final void register(ManagedComponent managed) {
		if (managed == null)
			throw new NullPointerException("managed is null");
		String key = managed.getName();
		if (this.managed.putIfAbsent(key, managed) != null)
			throw new SwitchException("Object already defined: " + key);
		clearCaches();	
	}
	
	final void unregister(ManagedComponent managed) throws Exception {
		if (managed == null)
			throw new NullPointerException("managed is null");		
		// Only components with a managed name are removed and stopped. Others are left in the
		// map.
		managed.setHidden(true);
		String mgdName = managed.getManagedName();
		if (mgdName != null) {
			String key = managed.getName();
			// Removes the entry only if this exact instance is mapped under the key. Otherwise it
			// logs a warning but still stops the component.
			if (this.managed.remove(key, managed)) {
				clearCaches();
			} else AppLogger.warning("deleteManaged: managed %s was not defined", key);
			managed.stop("Object was deleted");
		}
	}
	
	/**
	 * Drops all seven cached views at once; each getter rebuilds only its own view on its next
	 * call.
	 */
	private void clearCaches() {
		lock.lock();
		try {
			cachedServers = null;
			cachedSortedServers = null;
			cachedMulticasts = null;
			cachedTwins = null;
			cachedDevices = null;
			cachedSortedManaged = null;
			cachedClients = null;
		} finally {
			lock.unlock();
		}
	}	

	final Collection<ManagedComponent> getAllManaged() {
		lock.lock();
		try {
			// Copies the map values into a new list before sorting, so the view is a snapshot that
			// later map changes do not alter.
			if (cachedSortedManaged == null) {
				List<ManagedComponent> list = new ArrayList<>(this.managed.values());
				Collections.sort(list, ManagedRegistry::compareByName);
				cachedSortedManaged = Collections.unmodifiableCollection(list);
			}
			return cachedSortedManaged;
		} finally {
			lock.unlock();
		}		
	}
	
	private static int compareByName(ManagedComponent o1, ManagedComponent o2) {
		return o1.getName().compareTo(o2.getName());
	}
	
	final Collection<Connector<?>> getDevices() {
		lock.lock();
		try {
			// Filters the name-sorted view, so devices come out in name order; the same pattern
			// builds the twin, multicast and server views.
			if (cachedDevices == null) {		
				List<Connector<?>> list = new ArrayList<>(5);
				for (ManagedComponent mgd : getAllManaged()) {
					if (mgd instanceof Connector<?>)
						list.add((Connector<?>) mgd);
				}	
				cachedDevices = Collections.unmodifiableCollection(list);
			}	
			return cachedDevices;
		} finally {
			lock.unlock();
		}
	}	
	
	final Collection<Hub> getTwins() {
		lock.lock();
		try {
			if (cachedTwins == null) {		
				List<Hub> list = new ArrayList<>(5);
				for (ManagedComponent mgd : getAllManaged()) {
					if (mgd instanceof Hub)
						list.add((Hub) mgd);
				}
				cachedTwins = Collections.unmodifiableCollection(list);;
			}	
			return cachedTwins;
		} finally {
			lock.unlock();
		}
	}	
	
	final Collection<LmcastServer> getMulticasts() {
		lock.lock();
		try {
			if (cachedMulticasts == null) {		
				List<LmcastServer> list = new ArrayList<>(5);
				for (ManagedComponent mgd : getAllManaged()) {
					if (mgd instanceof LmcastServer)
						list.add((LmcastServer) mgd);
				}
				cachedMulticasts = Collections.unmodifiableCollection(list);;
			}	
			return cachedMulticasts;
		} finally {
			lock.unlock();
		}
	}
	
	final Collection<Server> getServers() {
		lock.lock();
		try {
			if (cachedClients == null) {		
				List<Server> list = new ArrayList<>(32);
				for (ManagedComponent mgd : getAllManaged()) {
					if (mgd instanceof Server)
						list.add((Server) mgd);
				}
				cachedClients = Collections.unmodifiableCollection(list);;
			}	
			return cachedClients;
		} finally {
			lock.unlock();
		}
	}
	
	final Collection<Server> getSortedServers() {
		lock.lock();
		try {
			if (cachedServers == null) {	
				// Starts from getServers, which may itself rebuild while this lock is already
				// held.
				List<Server> list = new ArrayList<>(getServers());
				Collections.sort(list, ManagedRegistry::compareServers);
				cachedServers = Collections.unmodifiableCollection(list);
			}
			return cachedServers;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Builds a string key per server and compares the keys: a server with a meta server gets "1"
	 * plus the meta server name plus its name, any other gets a rank digit (traceable 1, otherwise
	 * internal 3, else 2) plus its name. Example: traceable "A" gives "1A", "B" under meta "M"
	 * gives "1MB", internal "C" gives "3C", so the order is A, B, C.
	 */
	private static int compareServers(Server o1, Server o2) {
		String a1 = o1.getName();
		String m1 = o1.getMetaServer();
		int s1 = o1.isTraceable() ? 1 : o1.isInternal() ? 3 : 2;
		String k1 = m1 != null ? "1" + m1 + a1 : s1 + a1;
		String a2 = o2.getName();
		String m2 = o2.getMetaServer();
		int s2 = o2.isTraceable() ? 1 : o2.isInternal() ? 3 : 2;
		String k2 = m2 != null ? "1" + m2 + a2 : s2 + a2;
		return k1.compareTo(k2);
	}
	
    final Collection<Server> getSortedServersByKind() {
		lock.lock();
		try {
			if (cachedSortedServers == null) {	
				List<Server> list = new ArrayList<>(getServers());
				Collections.sort(list, ManagedRegistry::compareServersByKind);
				cachedSortedServers = Collections.unmodifiableCollection(list);
			}
			return cachedSortedServers;
		} finally {
			lock.unlock();
		}
    }
    
    /**
     * Ranks internal 1, traceable 2 and the rest 3, breaking ties by name; unlike compareServers
     * it ignores the meta server and tests internal before traceable.
     */
    private static int compareServersByKind(Server o1, Server o2) {
		int s1 = o1.isInternal() ? 1 : o1.isTraceable() ? 2 : 3;
		int s2 = o2.isInternal() ? 1 : o2.isTraceable() ? 2 : 3;
		int r = Integer.compare(s1, s2);
		return r != 0 ? r : o1.getName().compareTo(o2.getName());
    }
	
}
