/*
 * A JAX-RS resource under /rest exchanges JSON or XML and offers two greeting endpoints and a sale
 * endpoint that forwards to a backend through the WebContext. It also has an upload that stores
 * the raw request body in a temp file. The forwarding timeout is read once, at construction.
 */
package cl.pelnorex.sampleser.rest;

import cl.mivavel.lib.client.WebContext;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.ServiceException;
import cl.pelnorex.sampleser.lib.RestServiceReq;
import cl.pelnorex.sampleser.lib.RestServiveRes;
import cl.pelnorex.sampleser.lib.VentaReq;
import cl.pelnorex.sampleser.lib.VentaRes;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

@Path("/rest")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public final class RestService {

    private final WebContext webContext;
    private final int timeoutMs;

    public RestService(final WebContext wc) {
        webContext = wc;
        // The default is 2000 and a negative value is clamped, so "-5" becomes 0; a non-numeric
        // value throws NumberFormatException, which aborts RestApp's constructor.
        timeoutMs = Math.max(Integer.parseInt(wc.getProperty("sample.rest.timeout", "2000")), 0);
        Logger.getLogger(RestService.class.getName()).info("RestService with timeoutMS=[%d]".formatted(timeoutMs));
    }

    @GET
    @Path("/hello")
    @Produces(MediaType.TEXT_PLAIN)
    public Response helloGet(@QueryParam("name") String name) {
        // Without the name query parameter, name is null and the reply reads "Hola [null]".
        return Response.ok("Hola [" + name + "]").build();
    }

    @POST
    @Path("/hello")
    public Response helloPost(@Valid RestServiceReq dto) {
        var res = new RestServiveRes();
        // The greeting is placed in the response's currency field.
        res.setCurrency("Hola [" + dto.getFullName() + "]");
        return Response.ok(res).build();
    }

    @POST
    @Path("/venta")
    public Response ventaPost(@Valid VentaReq dto) throws Exception {
        final Message resp;
        // The request goes out under the name SAMPLESER.VENTA and waits up to timeoutMs;
        // throwOnError checks the reply before it is read, and any exception reaches
        // RestApp.toResponse.
        ServiceException.throwOnError(resp = webContext.sendRequest("SAMPLESER.VENTA", dto, timeoutMs));
        return Response.ok(resp.getObject(VentaRes.class)).build();
    }

    @POST
    @Path("/upload/{fileName}")
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.TEXT_PLAIN)
    public Response uploadFile(@PathParam("fileName") String fileName, InputStream inputStream) throws IOException {
        // copies the request body into a new temp file and reports its size
        var counter = 0;
        // The file name becomes part of the temp file prefix, and the file is not deleted here.
        final var temp = Files.createTempFile("upload-" + fileName + "-", ".bin");
        // Try-with-resources closes the buffered stream first, flushing it before the file closes;
        // the request stream itself is left open.
        try (var fout = new FileOutputStream(temp.toFile()); var dta = new BufferedOutputStream(fout, 8192)) {
            final var buff = new byte[8192];
            int len;
            // read may return fewer bytes than the buffer holds, so counter adds the actual count;
            // for example, 20000 bytes arriving in full reads add 8192, 8192 and 3616.
            while ((len = inputStream.read(buff)) != -1) {
                dta.write(buff, 0, len);
                counter += len;
            }
        }
        return Response.ok("File=[%s] received OK size=[%d] temp=[%s]".formatted(fileName, counter, temp)).build();
    }
}
