/*
 * Answers a fixed set of gateway requests about the running switch: channel, object and parameter
 * listings, a timestamp, script commands, multicast routing for the caller's channel and log
 * messages written through that channel. The constructor registers each long service name.
 * dispatch accepts the long name and, for every service except LIC_EXP_DATE, a bracketed
 * one-letter alias. Listing results are wrapped in DTO lists and passed to the inherited
 * encodeResponse, so the caller's Accept-Type decides their format. Failures inside a service
 * produce an error reply, while an unknown service name throws.
 */
package cl.mivavel.app.legacy;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.RequestScriptParser;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.config.Setting;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.core.ManagedState;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.UniqueMicros;
import cl.mivavel.lib.dto.ChannelInfo;
import cl.mivavel.lib.dto.ChannelList;
import cl.mivavel.lib.dto.ObjectInfo;
import cl.mivavel.lib.dto.ObjectList;
import cl.mivavel.lib.dto.ParamInfo;
import cl.mivavel.lib.message.Message;

import java.util.ArrayList;

public final class GatewayService extends ContentService {


public GatewayService(SwitchRunner appRunner, String name,
	int startOrder) {

	super(appRunner, "GATEWA", name, startOrder);

	this.addService("CHANNEL_INFO");
	this.addService("COMMAND");
	this.addService("LIC_EXP_DATE");
	this.addService("LOG_ERROR");
	this.addService("LOG_INFO");
	this.addService("LOG_WARN");
	this.addService("MCAST_DISABLE");
	this.addService("MCAST_ENABLE");
	this.addService("MCAST_RESET");
	this.addService("MYSELF");
	this.addService("OBJECT_INFO");
	this.addService("PARAM_INFO");
	this.addService("TIMESTAMP");

	// The service sets itself IDLE at construction and needs no separate start step to accept
	// requests.
	this.setState(ManagedState.IDLE);
}

//==============================================================================
// Server Dispatching
//==============================================================================

@Override
public final void dispatch(MivaVelMessage request) throws Exception {

	final String serviceName;
	final String label;

	// A missing service-name label becomes the string "null", which matches no case and reaches
	// the default branch.
	switch (((label = request.getLabel(Message.Label.ServiceName)) != null) ? label : "null") {

		case "LIC_EXP_DATE": {
			// Replies with the server application's start-time text.
			request.sendOk(this.getServerApp().getStartTimeText());
			break;
		}

		case "CHANNEL_INFO":
		case "[H]": {
			final String nameText = getTextOrParam(request, "channelName");
			final String ownerText = request.getText("channelOwner");

			// A blank or missing name or owner becomes null, meaning no filter. Given values are
			// upper-cased, so an owner of "abc" matches a channel set named "ABC".
			final String channelName = ((nameText != null) && !nameText.isBlank()) ?
				nameText.toUpperCase() : null;
			final String channelOwner = ((ownerText != null) && !ownerText.isBlank()) ?
				ownerText.toUpperCase() : null;

			final ArrayList<ChannelInfo> channelInfoArray = new ArrayList<>();

			// With no name, every channel is scanned and kept if its channel set name equals the
			// owner, when one was given. Otherwise only the named channel is looked up, with the
			// same owner filter. An unknown name yields an empty list, not an error.
			if ((channelName == null) || channelName.isBlank()) {
				for (Channel channel : this.getServerApp().getChannels()) {
					if ((channelOwner == null) ||
						channelOwner.equals(channel.getChannelSet().getName())) {

						ChannelInfo channelInfo = new ChannelInfo();
						channel.fillInfo(channelInfo);
						channelInfoArray.add(channelInfo);
					}
				}

			} else {
				Channel channel = this.getServerApp().getChannel(channelName);

				if (channel != null) {
					if ((channelOwner == null) ||
						channelOwner.equals(channel.getChannelSet().getName())) {

						ChannelInfo channelInfo = new ChannelInfo();
						channel.fillInfo(channelInfo);
						channelInfoArray.add(channelInfo);
					}
				}
			}

			final ChannelList channels = new ChannelList();
			channels.channels = channelInfoArray;

			request.send(this.encodeResponse(request, channels));
			break;
		}

		case "OBJECT_INFO":
		case "[I]": {
			final String objectName = getTextOrParam(request, "objectName");
			final String objectType = request.getText("objectType");

			final String typeName = ((objectType != null) && !objectType.isBlank()) ?
				objectType.toUpperCase() : null;

			final ArrayList<ObjectInfo> objectInfoArray = new ArrayList<>();

			// Unlike the channel case, only a null or empty name lists everything. The type filter
			// compares the upper-cased type with each component's type.
			if ((objectName == null) || objectName.isEmpty()) {
				for (ManagedComponent component : this.getServerApp().getManaged()) {
					if ((typeName != null) &&
						!typeName.equals(component.getComponentType())) {
						continue;
					}

					ObjectInfo objectInfo = new ObjectInfo();
					component.fillInfo(objectInfo);
					objectInfoArray.add(objectInfo);
				}

			} else {
				// Looks up the upper-cased name. No match, or a type mismatch, sends an empty
				// ObjectList.
				ManagedComponent component = this.getServerApp()
					.findManaged(objectName.toUpperCase());

				if (component != null) {
					if ((typeName == null) ||
						typeName.equals(component.getComponentType())) {

						ObjectInfo objectInfo = new ObjectInfo();
						component.fillInfo(objectInfo);
						objectInfoArray.add(objectInfo);
					}
				}
			}

			final ObjectList objects = new ObjectList();
			objects.objects = objectInfoArray;

			request.send(this.encodeResponse(request, objects));
			break;
		}

		case "PARAM_INFO":
		case "[Q]": {
			final String paramName = getTextOrParam(request, "paramName");
			final ParamInfo paramInfo = new ParamInfo();

			// Settings come from this service's own config. A name that matches no setting sends
			// an empty parameters map.
			if ((paramName == null) || paramName.isEmpty()) {
				for (Setting config : this.getConfig().getSettings()) {
					paramInfo.parameters.put(config.getName(), config.getValue());
				}

			} else {
				Setting config;

				if ((config = this.getConfig().getSetting(paramName.toUpperCase())) != null) {
					paramInfo.parameters.put(config.getName(), config.getValue());
				}
			}

			request.send(this.encodeResponse(request, paramInfo));
			break;
		}

		case "TIMESTAMP":
		case "[T]": {
			request.sendOk("  " + CodecUtils.formatTimestamp(UniqueMicros.nextMicros()));
			break;
		}

		case "COMMAND":
		case "[C]": {
			final String command = getTextOrParam(request, "command");

			// Three checks run in order: no command gives -400, a command starting with ':' gives
			// -501, and an absent or not-logged-in channel gives -400. Only then is the script
			// run.
			if (command == null) {
				request.sendWithStatus(-400,
					"Missing command");
			} else if (!command.isEmpty() && (command.charAt(0) == ':')) {
				request.sendWithStatus(-501,
					"Legacy command not supported [%s]", command);
			} else {
				final Channel channel = request.getChannel();

				if ((channel == null) || !channel.isLoggedIn()) {
					request.sendWithStatus(-400,
						"Channel has not logon");
				} else {
					// The config loader executes the parser, and the parser's collected output
					// becomes the OK reply. Any Throwable is turned into an error reply carrying
					// its description, so this branch never throws.
					try {
						ScriptParser result = new RequestScriptParser(request, command);
						this.getServerApp().getConfigLoader()
							.execute(result);
						request.sendOk(result.getOutput());
					} catch (Throwable error) {
						request.sendError("%s%n", CodecUtils.describeThrowable(error));
					}
				}
			}

			break;
		}

		case "MYSELF":
		case "[M]": {
			final Channel channel = request.getChannel();

			if (channel == null) {
				request.sendWithStatus(-501,
					"MYSELF not supported");
			} else {
				ChannelInfo channelInfo = new ChannelInfo();
				channel.fillInfo(channelInfo);

				request.send(this.encodeResponse(request, channelInfo));
			}
			break;
		}

		case "MCAST_DISABLE":
		case "[D]": {
			// When parseMulticastQueue returns null it has already sent an error reply, so the
			// branch just ends.
			if ((serviceName = parseMulticastQueue(request)) != null) {
				final Channel channel = request.getChannel();

				if (channel == null) {
					request.sendWithStatus(-501,
						"MCAST_DISABLE not supported");
				} else {
					// Removes this channel's route for the parsed queue name; the MCAST_ENABLE
					// branch adds it with routeChannel.
					this.getServerApp().unrouteChannel(serviceName, channel);
					request.sendOk("Multicast disabled: " + serviceName);
				}
			}

			break;
		}

		case "MCAST_ENABLE":
		case "[E]": {
			if ((serviceName = parseMulticastQueue(request)) != null) {
				final Channel channel = request.getChannel();

				if (channel == null) {
					request.sendWithStatus(-501,
						"MCAST_ENABLE not supported");
				} else {
					this.getServerApp().routeChannel(serviceName, channel);
					request.sendOk("Multicast enabled: " + serviceName);
				}
			}

			break;
		}

		case "MCAST_RESET":
		case "[F]": {
			final Channel channel = request.getChannel();

			if (channel == null) {
				request.sendWithStatus(-501,
					"MCAST_RESET not supported");
			} else {
				// Drops every multicast route for this channel, which the reply reports as "*".
				this.getServerApp().unrouteAll(channel);
				request.sendOk("Multicast disabled: *");
			}
			break;
		}

		case "LOG_INFO":
		case "[N]": {
			final Channel channel = request.getChannel();

			if (channel == null) {
				request.sendWithStatus(-501,
					"LOG_INFO not supported");
			} else {
				// The whole request text is logged through the caller's channel; the LOG_WARN and
				// LOG_ERROR branches do the same at their levels.
				channel.logInfo(request.getText());
				request.sendOk("Information message logged");
			}
			break;
		}

		case "LOG_WARN":
		case "[O]": {
			final Channel channel = request.getChannel();

			if (channel == null) {
				request.sendWithStatus(-501,
					"LOG_WARN not supported");
			} else {
				channel.logWarning(request.getText());
				request.sendOk("Warning message logged");
			}
			break;
		}

		case "LOG_ERROR":
		case "[P]": {
			final Channel channel = request.getChannel();

			if (channel == null) {
				request.sendWithStatus(-501,
					"LOG_ERROR not supported");
			} else {
				channel.logError(request.getText());
				request.sendOk("Error message logged");
			}
			break;
		}

		default:
			// Reached for any name not handled above, including a missing label.
			throw new SwitchException("Undefined GATEWA service: "
				+ label);
	}
}

/**
 * <p> Frame text format:</p>
 * <ul><li> Prefix: 'Q'</li>
 * <li> Space: ' ' (0x20)</li>
 * <li> Queue name (at most 10 characters)</li>
 * </ul>
 *
 * <p> Example:</p>
 * <ul><li> "Q MYQUEUE"</li>
 * </ul>
 *
 * @param request
 * Request message to process
 *
 * @return Query queue name (or {@code null} on error)
 */

private static String parseMulticastQueue(MivaVelMessage request)
	throws Exception {

	// Every failure path sends its own -400 reply before returning null, so callers must not reply
	// again. "Q myqueue" passes, trims to "myqueue" and returns "MYQUEUE". "Q ABCDEFGHIJK" leaves
	// 11 characters after trimming and is rejected as too long. Absent text, or text under three
	// characters, is rejected as too short.
	final String requestText;

	if (((requestText = getTextOrParam(request, "data")) != null) &&
		(requestText.length() >= 3)) {

		if (!requestText.startsWith("Q ")) {
			request.sendWithStatus(-400,
				"Invalid multicast request data");
			return null;
		}

		final String queueName = requestText.substring(2).trim();

		if (queueName.length() > 10) {
			request.sendWithStatus(-400,
				"Multicast queue name too long");
			return null;
		}

		return queueName.toUpperCase();

	} else {
		request.sendWithStatus(-400,
			"Request message data too short");
		return null;
	}
}

} // end of GatewayService class
