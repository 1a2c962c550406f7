/*
 * Not a stand-in for missing code: runs the real in-memory CMIS server of Apache Chemistry
 * (org.apache.chemistry.opencmis:chemistry-opencmis-server-inmemory 1.1.0, a war that Maven fetches)
 * in an embedded Tomcat on localhost, as the content repository that the stored endpoints point at.
 * Its AtomPub 1.1 binding answers at the path the CMIS content service builds below a repository
 * URL, and RepositoryRestStandIn answers the REST calls in the same web application, so one
 * repository URL (http://localhost:PORT/repository) reaches both. Only requests whose Basic
 * credentials RepositoryRestStandIn accepts get through (the ticket call excepted).
 * By hand: java -cp CLASSPATH com.welvaren.stubs.CmisServerLauncher PORT SECRET [USER:PASSWORD ...]
 * (the war is read from the local Maven repository, or from the cmis.server.war setting).
 */
package com.welvaren.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

public class CmisServerLauncher {

    public static final String CONTEXT_PATH = "/repository";
    public static final String CMIS_PATH = "/api/-default-/public/cmis/versions/1.1/atom";

    private static String url;

    /** Starts the server once per JVM on a free port; gives the repository URL. */
    public static synchronized String start() {
        if (url == null) {
            url = start(0);
        }
        return url;
    }

    public static String start(int port) {
        try {
            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(Files.createTempDirectory("cmis-server").toString());
            tomcat.setHostname("localhost");
            tomcat.setPort(port);
            tomcat.getConnector().setProperty("address", "localhost");

            Context context = tomcat.addContext(CONTEXT_PATH, warFile().getAbsolutePath());
            // classes the program has too (OpenCMIS commons, logging) come from the program, so the
            // war's own logging stays out
            ((StandardContext) context).setDelegate(true);
            context.addApplicationListener("org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener");
            Wrapper cmis = Tomcat.addServlet(context, "cmisatom11", "org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet");
            cmis.addInitParameter("callContextHandler", "org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler");
            cmis.addInitParameter("cmisVersion", "1.1");
            cmis.setLoadOnStartup(1);
            context.addServletMappingDecoded(CMIS_PATH + "/*", "cmisatom11");
            // the data model service asks for the AtomPub binding without "/public"
            context.addServletMappingDecoded("/api/-default-/cmis/versions/1.1/atom/*", "cmisatom11");
            Tomcat.addServlet(context, "rest", new RepositoryRestStandIn());
            context.addServletMappingDecoded("/api/-default-/public/alfresco/versions/1/*", "rest");
            context.addServletMappingDecoded("/service/*", "rest");

            Filter authentication = (request, response, chain) -> {
                HttpServletRequest httpRequest = (HttpServletRequest) request;
                boolean ticketCall = ("/" + RepositoryRestStandIn.TICKET_PATH).equals(httpRequest.getServletPath() + httpRequest.getPathInfo());
                if (ticketCall || RepositoryRestStandIn.authorize(httpRequest.getHeader("Authorization"))) {
                    chain.doFilter(request, response);
                } else {
                    ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"repository\"");
                    ((HttpServletResponse) response).sendError(401);
                }
            };
            FilterDef filterDef = new FilterDef();
            filterDef.setFilterName("authentication");
            filterDef.setFilter(authentication);
            context.addFilterDef(filterDef);
            FilterMap filterMap = new FilterMap();
            filterMap.setFilterName("authentication");
            filterMap.addURLPattern("/*");
            context.addFilterMap(filterMap);

            tomcat.start();
            return "http://localhost:" + tomcat.getConnector().getLocalPort() + CONTEXT_PATH;
        } catch (IOException | LifecycleException e) {
            throw new IllegalStateException("The CMIS server did not start", e);
        }
    }

    protected static File warFile() {
        String path = System.getProperty("cmis.server.war", System.getProperty("user.home")
                + "/.m2/repository/org/apache/chemistry/opencmis/chemistry-opencmis-server-inmemory/1.1.0/chemistry-opencmis-server-inmemory-1.1.0.war");
        File war = new File(path);
        if (!war.isFile()) {
            throw new IllegalStateException("No CMIS server war at " + path + " (mvn dependency:resolve fetches it, or set cmis.server.war)");
        }
        return war;
    }

    public static void main(String[] args) throws InterruptedException {
        RepositoryRestStandIn.setSecret(args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] userAndPassword = args[i].split(":", 2);
            RepositoryRestStandIn.addUser(userAndPassword[0], userAndPassword[1]);
        }
        System.out.println("Repository URL: " + start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }
}
