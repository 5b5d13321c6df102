/*
 * Answers a stats request by reading the statsType, serverName and execName texts of the message,
 * fetching an ExecStatsList from the source that statsType names, and replying with it encoded per
 * the AcceptType label. Service stats come from a server's service registry, task stats from a
 * server's task metrics, and jdbc, jsch and socket stats from the pool found under execName. The
 * JSON and XML engines are held in fields, built on first use by toJson and toXml and reused by
 * later requests on the same listener.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.dto.ExecStats;
import cl.mivavel.lib.dto.ExecStatsList;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.RequestEvent;
import cl.mivavel.lib.server.RequestListener;
import cl.mivavel.lib.server.ServiceException;

import cl.mivavel.app.util.AppLogger;
import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Returns execution statistics of one kind, encoded according to the request's AcceptType label.
 */
final class StatsGetListener implements RequestListener {
    /**
     * Source of this server's own name, the loaded servers, the pools by name and the isExpired
     * check that gates every request.
     */
    private final MetaServer app;
    /**
     * Created on first use and cached for later requests.
     */
    private JAXBContext jaxbContext;
    /**
     * Built by toJson on first use and reused afterwards.
     */
    private Jsonb jsonb;

    StatsGetListener(MetaServer app) {
        this.app = app;
    }

    /**
     * All three texts are required for every stats type, even where one is unused, so a missing
     * one throws ServiceException before any lookup. Lookup failures also throw and propagate out
     * of this method; only the isExpired gate answers with sendErrorReply.
     */
    @Override
    public final void handleRequest(RequestEvent event) throws Exception {
        // Requests are handled only when app.isExpired() is true. Otherwise an error reply is
        // sent.
        if (app.isExpired()) {
            Message msg = event.getMessage();
            String statsType = msg.getText("statsType");
            if (statsType == null) {
                throw new ServiceException("Missing 'statsType' argument");
            }
            String serverName = msg.getText("serverName");
            if (serverName == null) {
                throw new ServiceException("Missing 'serverName' property");
            }
            String execName = msg.getText("execName");
            if (execName == null) {
                throw new ServiceException("Missing 'execName' argument");
            }
            // Each case either assigns this or throws, so the encoding step never sees an
            // unassigned list.
            ExecStatsList execStatsList = null;
            switch (statsType) {
                case "service" -> {
                    ServiceRegistry stats = null;
                    // A request naming this server itself reads the meta log registry instead of
                    // looking up a loaded server.
                    if (serverName.equals(app.getName())) {
                        stats = app.getMetaLog();
                    } else {
                        ServerClassLoader service = app.getService(serverName);
                        if (service == null) {
                            throw new ServiceException("Server is not defined: " + serverName);
                        }
                        stats = service.getServices();
                    }
                    ArrayList<ExecStats> list = new ArrayList<>();
                    // An empty execName returns every service of the server. Each entry is tagged
                    // with this server's name and the "service" type.
                    if (execName == null || execName.isEmpty()) {
                        for (ExecutionStatsImpl stat : stats.getServices()) {
                            ExecStats item = stat.getExecStats();
                            item.setMetaName(app.getName());
                            item.setStatsType("service");
                            item.setStatsName(serverName);
                            list.add(item);
                        }
                    } else {
                        // A named lookup gives a one-element list; an unknown name throws instead
                        // of giving an empty list.
                        ExecutionStatsImpl stat = stats.getService(execName);
                        if (stat == null) {
                            throw new ServiceException("Service is not defined: " + execName);
                        }
                        ExecStats item = stat.getExecStats();
                        item.setMetaName(app.getName());
                        item.setStatsType("service");
                        item.setStatsName(serverName);
                        list.add(item);
                    }
                    // Sorted by exec name, so the order in the reply is stable.
                    Collections.sort(list, StatsGetListener::compareByExecName);
                    execStatsList = new ExecStatsList(list);
                }
                // Only serverName matters here; execName is required above but the whole task list
                // of the server is returned.
                case "task" -> {
                    ServerClassLoader service = app.getService(serverName);
                    if (service == null) {
                        throw new ServiceException("Server is not defined: " + serverName);
                    }
                    execStatsList = service.getTaskMetrics().getExecStatsList();
                }
                // For the pool types only execName is used, as the pool name, and serverName is
                // ignored. jdbc pools come from getResource, jsch pools from getClient and socket
                // pools from getSession.
                case "jdbc" -> {
                    JdbcPool pool = app.getResource(execName);
                    if (pool == null) {
                        throw new ServiceException("Jdbc pool is not defined: " + execName);
                    }
                    execStatsList = pool.getStats().getExecStatsList();
                }
                case "jsch" -> {
                    JschPool pool = app.getClient(execName);
                    if (pool == null) {
                        throw new ServiceException("Jsch pool is not defined: " + execName);
                    }
                    execStatsList = pool.getStats().getExecStatsList();
                }
                case "socket" -> {
                    SocketPool pool = app.getSession(execName);
                    if (pool == null) {
                        throw new ServiceException("Socket pool is not defined: " + execName);
                    }
                    execStatsList = pool.getStats().getExecStatsList();
                }
                default -> throw new ServiceException("Invalid 'statsType': " + statsType);
            }
            Message resp = new Message();
            String acceptType = msg.getLabel(Message.Label.AcceptType);
            // A missing label falls through to the plain text form.
            if (acceptType == null) {
                acceptType = "";
            }
            // Matching is exact and case-sensitive, so a value such as
            // "application/json;charset=utf-8" or "Application/JSON" gets the plain toString form.
            switch (acceptType) {
                case "application/json" -> {
                    resp.putLabel(Message.Label.ContentType, "application/json");
                    resp.setText(toJson(execStatsList));
                }
                case "application/xml" -> {
                    resp.putLabel(Message.Label.ContentType, "application/xml");
                    resp.setText(toXml(execStatsList));
                }
                // Sends the list itself as the message object instead of text.
                case "switch/object" -> {
                    resp.putLabel(Message.Label.ContentType, "application/vnd.switch.object");
                    resp.setObject(execStatsList);
                }
                case "text/csv" -> {
                    resp.putLabel(Message.Label.ContentType, "text/csv;charset=utf-8");
                    resp.setText(execStatsList.toCSV());
                }
                case "file/csv" -> {
                    // For example "stats-jdbc-Main" becomes "stats-jdbc-main.csv" in the working
                    // directory.
                    String fileName = "stats-" + statsType;
                    // With an empty execName the name has no suffix: a "service" request for all
                    // services writes "stats-service.csv".
                    if (!execName.isEmpty()) {
                        fileName += "-" + execName;
                    }
                    Path base = Path.of("").toAbsolutePath().normalize();
                    // Lower-casing applies to the whole name, so execNames that differ only in
                    // case write the same file.
                    Path path = base.resolve(fileName.toLowerCase() + ".csv").normalize();
                    // Rejects names that leave the working directory after normalising.
                    // "a/../../b" resolves to "../b.csv" and fails here.
                    if (!path.startsWith(base)) {
                        throw new ServiceException("Invalid 'execName': " + execName);
                    }
                    // Overwrites any existing file of the same name.
                    Files.writeString(path, execStatsList.toCSV(), StandardCharsets.UTF_8);
                    resp.putLabel(Message.Label.ContentType, "text/plain;charset=utf-8");
                    // The reply carries the absolute path of the file, not the statistics
                    // themselves.
                    resp.setText("Statistics written to file [" + path.toAbsolutePath() + "]");
                }
                default -> {
                    resp.putLabel(Message.Label.ContentType, "text/plain;charset=utf-8");
                    resp.setText(execStatsList.toString());
                }
            }
            // Reached only after encoding succeeded; a failure in toJson, toXml or the file write
            // propagates and no reply is sent here.
            event.sendReply(resp);
        } else {
            event.sendErrorReply("Invalid STATS_GET arguments");
        }
    }

    /**
     * Plain String order, case-sensitive: "Zeta" sorts before "alpha" because uppercase letters
     * come first.
     */
    private static int compareByExecName(ExecStats s1, ExecStats s2) {
        return s1.getExecName().compareTo(s2.getExecName());
    }

    /**
     * Any failure is logged with the class of the object and rethrown unchanged; a failed create
     * leaves jsonb null, so the next call tries again.
     */
    private String toJson(Object obj) {
        try {
            if (jsonb == null) {
                jsonb = JsonbBuilder.create();
            }
            return jsonb.toJson(obj);
        } catch (Throwable e) {
            final String objName = obj.getClass().getName();
            AppLogger.severe(e, "Could not convert [%s] to JSON", objName);
            throw e;
        }
    }

    /**
     * The context is cached, but a new Marshaller is made on every call.
     */
    private String toXml(Object obj) throws Exception {
        try {
            if (jaxbContext == null) {
                // Bound to ExecStatsList, so this method can marshal only that type and the
                // classes it reaches; the handler passes nothing else.
                jaxbContext = JAXBContext.newInstance(ExecStatsList.class, ExecStatsList.class);
            }
            Marshaller marshaller = jaxbContext.createMarshaller();
            // Fragment mode leaves out the XML declaration.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            // 512 is only a starting capacity; the writer grows for larger output.
            final StringWriter sw = new StringWriter(512);
            marshaller.marshal(obj, sw);
            return sw.toString();
        } catch (Throwable e) {
            final String objName = obj.getClass().getName();
            AppLogger.severe(e, "Could not convert [%s] to XML", objName);
            throw e;
        }
    }
}
