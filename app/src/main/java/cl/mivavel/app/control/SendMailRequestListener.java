/*
 * Handles SEND_MAIL. After the expiry check it reads the sessionName and subject fields and the
 * message's main text, sends them through the MailSender found under that session name with the
 * server's name as the first argument, and replies with the subject.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.RequestEvent;
import cl.mivavel.lib.server.RequestListener;
import cl.mivavel.lib.server.ServiceException;

final class SendMailRequestListener implements RequestListener {

	private final MetaServer server;
	
	SendMailRequestListener(final MetaServer server) {
		this.server = server;
	}

	@Override
	public final void handleRequest(final RequestEvent message) throws Exception {
		
		// Once expiryTime has passed, the request is refused with an error reply and nothing is
		// read or sent.
		if (!this.server.isExpired()) {
			message.sendErrorReply("Invalid SEND_MAIL arguments");
			return;
		}

		final Message request = message.getMessage();
		
		final String sessionName;
		// Each required value must be present and non-empty. A missing one throws ServiceException
		// instead of sending an error reply, leaving the error to whoever called handleRequest.
		if ((sessionName = request.getText("sessionName")) == null || sessionName.isEmpty())
			throw new ServiceException("Missing 'sessionName' property");
		
		final String subject;
		if ((subject = request.getText("subject")) == null || subject.isEmpty())
			throw new ServiceException("Missing 'subject' property");

		final String body;
		if ((body = request.getText()) == null || body.isEmpty())
			throw new ServiceException("Missing the text of the mail message");

		this.server.getTimer(sessionName).send(this.server.getName(), subject, body);
		message.sendReply("Sent mail [%s]", subject);
	}
	
}
