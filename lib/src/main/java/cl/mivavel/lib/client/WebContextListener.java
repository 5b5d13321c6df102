package cl.mivavel.lib.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

/**
 * Gives a web application its link to the switch: when the application starts, a
 * {@link WebContext} with the application's context parameters as its properties, in the context
 * attribute {@value #ATTRIBUTE}; it is closed when the application stops. The application's
 * descriptor names this listener.
 */
public class WebContextListener implements ServletContextListener
{
  public static final String ATTRIBUTE = "cl.mivavel.lib.client.web.context";

  @Override
  public void contextInitialized(ServletContextEvent event)
  {
    ServletContext servletContext = event.getServletContext();
    Map<String, String> properties = new HashMap<>();
    for(String name: Collections.list(servletContext.getInitParameterNames()))
      properties.put(name, servletContext.getInitParameter(name));
    servletContext.setAttribute(ATTRIBUTE, new WebContext(properties));
  }

  @Override
  public void contextDestroyed(ServletContextEvent event)
  {
    if(event.getServletContext().getAttribute(ATTRIBUTE) instanceof WebContext context)
    {
      try
      {
        context.close();
      }
      catch(Exception e)
      {
        event.getServletContext().log("Error closing the WebContext", e);
      }
    }
  }
}
