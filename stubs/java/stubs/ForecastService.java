// Stand-in for the forecast service, which can't be reached here (see the class comment).
package stubs;

import java.nio.file.Path;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

/**
 * Stands in for the forecast service, which can't be reached here: Jetty's ResourceHandler serves
 * the regional pages of a folder (stubs/pages) on a free port of 127.0.0.1, with Last-Modified, and answers
 * If-Modified-Since with 304 like the real server. start() points the app's forecast address
 * (system property chmupocasi.forecastUrl) at it. Files are read as they are at each request, with
 * no content cache, so a changed page is served at once.
 */
public class ForecastService {
    private final Server server = new Server();

    public ForecastService(Path pages) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ResourceHandler handler = new ResourceHandler() {
            @Override
            protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized buffers) {
                return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), buffers);
            }
        };
        handler.setBaseResource(ResourceFactory.of(server).newResource(pages));
        server.setHandler(handler);
    }

    public void start() throws Exception {
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.setProperty("chmupocasi.forecastUrl", "http://127.0.0.1:" + port + "/p_%s.html");
    }

    public void stop() throws Exception {
        server.stop();
    }
}
