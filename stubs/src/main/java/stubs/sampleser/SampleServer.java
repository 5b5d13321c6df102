package stubs.sampleser;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Properties;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.ServerChannel;
import cl.mivavel.lib.server.ServiceException;
import cl.pelnorex.sampleser.lib.VentaReq;
import cl.pelnorex.sampleser.lib.VentaRes;

/**
 * Stand-in for the SAMPLESER server program, which is not part of this project: a small working
 * replacement, written on the library's ServerChannel, that serves VENTA for the REST sample. From
 * the VentaReq it gets, it builds the VentaRes: an id taken from the full name and a RUT of that
 * number with its check digit.
 * <p>
 * Run: {@code java stubs.sampleser.SampleServer [properties file]}; {@code mivavel.uri} names the
 * switch (default {@code tcp://localhost:20106}).
 */
public final class SampleServer extends ServerChannel {

	@Override
	protected void handleInitialize() {
		addRequestListener("VENTA", event -> {
			VentaReq req = event.getMessage().getObject(VentaReq.class);
			if (req == null || req.getNombre() == null || req.getNombre().isBlank())
				throw new ServiceException(400, "VENTA needs a VentaReq with a nombre");
			Message reply = new Message();
			reply.setObject(venta(req));
			event.sendReply(reply);
		});
	}

	static VentaRes venta(VentaReq req) {
		String fullName = req.getNombre() + " " + req.getPaterno() + " " + req.getMaterno();
		long number = 1_000_000 + Integer.toUnsignedLong(fullName.hashCode()) % 25_000_000;
		VentaRes res = new VentaRes();
		res.setId(BigDecimal.valueOf(number));
		res.setRut(number + "-" + checkDigit(number));
		return res;
	}

	/** The RUT check digit: modulo 11 of the digits weighted 2 to 7 from the right. */
	static char checkDigit(long number) {
		int sum = 0;
		for (int weight = 2; number > 0; number /= 10, weight = weight == 7 ? 2 : weight + 1)
			sum += (int) (number % 10) * weight;
		int digit = 11 - sum % 11;
		return digit == 11 ? '0' : digit == 10 ? 'K' : (char) ('0' + digit);
	}

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		if (args.length > 0) {
			try (FileInputStream in = new FileInputStream(args[0])) {
				props.load(in);
			}
		}
		new SampleServer().execute("SAMPLESER", props, null);
	}
}
