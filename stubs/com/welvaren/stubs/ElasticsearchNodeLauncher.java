/*
 * Not a stand-in for missing code: starts a real Elasticsearch 7.10.2 node in this JVM
 * (org.elasticsearch:elasticsearch with the Netty4 HTTP transport and the painless script
 * language, all on the classpath) on localhost, HTTP at the port that elastic-search.server.port
 * names, when elastic-search.server.embedded=true. Its data lives in a temporary folder, removed
 * when it stops with the application context. The start and the tests use it as the node that the AnalyticsClient
 * bean (elastic-search.server.* settings) talks to.
 */
package com.welvaren.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.transport.Netty4Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.FileSystemUtils;

/**
 * Starts the node (in the background) before any other bean is made, being a bean factory
 * post-processor; the RestHighLevelClient bean is made only once the node runs. One node per JVM.
 */
@Component
@ConditionalOnProperty(name = "elastic-search.server.embedded", havingValue = "true")
public class ElasticsearchNodeLauncher implements BeanFactoryPostProcessor, BeanPostProcessor, EnvironmentAware, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ElasticsearchNodeLauncher.class);

    static {
        // the node sets the levels of its own log4j loggers, which needs log4j-core behind log4j-api
        // (Spring Boot's log4j-to-slf4j would be taken otherwise); the node logs errors only
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.core.impl.Log4jContextFactory");
        // the node's own assertions (on with -ea in the tests) expect the cgroup v1 files of its OS probe
        ElasticsearchNodeLauncher.class.getClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
    }

    private static CompletableFuture<Node> node;
    private static int nodePort;
    private static Path nodeHome;
    /** The launcher of the context that started the node (or first took the one the tests started); only it stops it. */
    private static ElasticsearchNodeLauncher owner;

    protected Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        start(environment.getRequiredProperty("elastic-search.server.port", Integer.class));
        synchronized (ElasticsearchNodeLauncher.class) {
            if (owner == null) {
                owner = this;
            }
        }
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) {
        if (bean instanceof RestHighLevelClient) {
            awaitStarted();
        }
        return bean;
    }

    /**
     * Starts the node in the background on the HTTP port unless it was started already; the
     * transport port is any free one.
     */
    public static synchronized void start(int httpPort) {
        if (node != null) {
            if (nodePort != httpPort) {
                throw new IllegalStateException("An Elasticsearch node was started already on port " + nodePort);
            }
            return;
        }
        nodePort = httpPort;
        node = CompletableFuture.supplyAsync(() -> startNode(httpPort), runnable -> new Thread(runnable, "elasticsearch-launcher").start());
    }

    /**
     * Starts the node on a free port unless one was started already (for the tests); its port.
     */
    public static synchronized int startOnFreePort() {
        if (node == null) {
            start(freePort());
        }
        return nodePort;
    }

    public static void awaitStarted() {
        try {
            node.join();
        } catch (CompletionException e) {
            throw new IllegalStateException("Could not start the Elasticsearch node on port " + nodePort, e.getCause());
        }
    }

    protected static Node startNode(int httpPort) {
        try {
            System.setProperty("es.set.netty.runtime.available.processors", "false");
            nodeHome = Files.createTempDirectory("welvaren-es");
            Settings settings = Settings.builder()
                    .put("path.home", nodeHome.toString())
                    .put("cluster.name", "welvaren")
                    .put("node.name", "node-1")
                    .put("network.host", "localhost")
                    .put("http.port", httpPort)
                    .put("transport.port", freePort())
                    .put("discovery.type", "single-node")
                    .build();
            Node newNode = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "node-1"),
                    Arrays.asList(Netty4Plugin.class, PainlessPlugin.class), true) {
            };
            newNode.start();
            log.info("Elasticsearch node started on localhost:{}", httpPort);
            return newNode;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A port that is free now.
     */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void destroy() throws IOException {
        synchronized (ElasticsearchNodeLauncher.class) {
            if (node != null && owner == this) {
                node.join().close();
                node = null;
                owner = null;
                FileSystemUtils.deleteRecursively(nodeHome);
                log.info("Elasticsearch node on localhost:{} stopped", nodePort);
            }
        }
    }
}
