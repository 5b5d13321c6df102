/*
 * Base for internal services that answer requests by turning a result object into a reply.
 * encodeResponse picks the format from the request's Accept-Type label. For JSON and XML it calls
 * toJson or toXml, which build a shared Jsonb instance or JAXBContext on first use and keep it in
 * a volatile field for later calls. getTextOrParam gives subclasses one way to read an argument
 * from either the message body or a named parameter.
 */
package cl.mivavel.app.legacy;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.AppLogger;
import cl.mivavel.lib.dto.ChannelList;
import cl.mivavel.lib.dto.ObjectList;
import cl.mivavel.lib.dto.ParamInfo;
import cl.mivavel.lib.message.Message;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.io.Serializable;
import java.io.StringWriter;

abstract class ContentService extends Server {

private volatile JAXBContext jaxbContext;
private volatile Jsonb jsonb;


ContentService(SwitchRunner appRunner, String type, String name,
	int startOrder) {

	super(appRunner, type, name, startOrder);
}

@Override
public final boolean isInternal() {
	// Always true, and the method is final, so no subclass can report itself as external.
	return true;
}

//==============================================================================
// Service Operations
//==============================================================================

static String getTextOrParam(MivaVelMessage request, String paramName) {

	String result;

	// Body text wins whenever it is non-null, even if it is empty: a request whose body is ""
	// returns "" and the named parameter is never read.
	if ((result = request.getText()) != null) {
		return result;
	} else {
		return request.getText(paramName);
	}
}

//==============================================================================
// Object Serialization
//==============================================================================

final MivaVelMessage encodeResponse(MivaVelMessage request,
	Serializable component) throws Exception {

	final MivaVelMessage reply = request.reply(0);
	final String acceptType = request.getLabel(Message.Label.AcceptType);

	// Matching is exact on the whole label, so a value such as "application/json; charset=utf-8"
	// falls to the plain-text default. A missing label is mapped to "", which also reaches the
	// default.
	switch ((acceptType != null) ? acceptType : "") {

		case "application/json": {
			reply.putLabel(Message.Label.ContentType, "application/json");
			reply.setText(this.toJson(component));
			break;
		}

		case "application/xml": {
			reply.putLabel(Message.Label.ContentType, "application/xml");
			reply.setText(this.toXml(component));
			break;
		}

		case "switch/object": {
			reply.putLabel(Message.Label.ContentType, "application/vnd.switch.object");
			// Here the component itself is attached to the reply rather than rendered to text.
			reply.setObject(component);
			break;
		}

		default: {
			reply.putLabel(Message.Label.ContentType, "text/plain;charset=utf-8");
			reply.setText(component.toString());
			break;
		}
	}

	return reply;
}

private String toJson(Serializable component) {

	try {
		if (this.jsonb == null) {
			this.jsonb = JsonbBuilder.create();
		}

		return this.jsonb.toJson(component);

	} catch (Throwable exception) {
		// Logs with the component's class name, then rethrows the same exception, so
		// encodeResponse's caller still sees the failure.
		String componentName = component.getClass().getName();
		AppLogger.severe(exception, "Could not convert [%s] to JSON",
			componentName);
		throw exception;
	}
}

private String toXml(Serializable component) throws Exception {

	try {
		if (this.jaxbContext == null) {
			// The context knows only these three classes. Marshalling any other type fails, is
			// logged below and propagates to the caller.
			this.jaxbContext = JAXBContext.newInstance(
				ChannelList.class,
				ObjectList.class,
				ParamInfo.class);
		}

		// A new Marshaller is made on each call because JAXB marshallers are not thread-safe,
		// while the context is shared. JAXB_FRAGMENT leaves out the XML declaration.
		final Marshaller marshaller;
		(marshaller = this.jaxbContext.createMarshaller()).setProperty(
			Marshaller.JAXB_FRAGMENT, true);

		final StringWriter writer = new StringWriter(512);
		marshaller.marshal(component, writer);
		return writer.toString();

	} catch (Throwable exception) {
		String componentName = component.getClass().getName();
		AppLogger.severe(exception, "Could not convert [%s] to XML",
			componentName);
		throw exception;
	}
}

} // end of ContentService class
