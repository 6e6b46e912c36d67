// Stand-in for the Atlassian host: the launcher that loads the plug-in (Spring, Jetty, Jersey).
package standin;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.NestedRuntimeException;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The stand-in for the Atlassian host: a Spring context with the stand-in host services and the plug-in's beans,
 * and Jetty serving the servlets, servlet filters and REST modules of the plug-in's {@code atlassian-plugin.xml}.
 * Start: {@code java standin.Host <jira|confluence|bamboo> [port]}.
 */
public final class Host {

    private static final Logger LOG = LoggerFactory.getLogger(Host.class);
    private static final int DEFAULT_PORT = 2990;
    private static final String DESCRIPTOR = "atlassian-plugin.xml";
    private static final String[] SCANNED_PACKAGES = {"com.priritor", "de.priritor"};
    private static final Map<String, Class<? extends Annotation>> PRODUCT_COMPONENTS = Map.of(
            "jira", JiraComponent.class,
            "confluence", ConfluenceComponent.class,
            "bamboo", BambooComponent.class);
    private static final List<String> FILTER_LOCATIONS =
            List.of("after-encoding", "before-login", "before-decoration", "before-dispatch");

    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final StandinSchedulerService schedulerService = new StandinSchedulerService();
    private final StandinEventPublisher eventPublisher = new StandinEventPublisher();
    private int port;
    private String baseUrl;
    private File home;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java standin.Host <jira|confluence|bamboo> [port]");
            System.exit(2);
        }
        Host host = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println(host.getBaseUrl());
        host.server.join();
    }

    /** Starts the host for the product on the port (0: a free port). */
    public static Host start(String product, int port) throws Exception {
        Class<? extends Annotation> productComponent = PRODUCT_COMPONENTS.get(product);
        if (productComponent == null) {
            throw new IllegalArgumentException("Unknown product '" + product + "', expected jira, confluence or bamboo");
        }
        Host host = new Host();
        try {
            host.run(product, productComponent, port);
        } catch (Exception | Error e) {
            host.stop();
            throw e;
        }
        return host;
    }

    private void run(String product, Class<? extends Annotation> productComponent, int wantedPort) throws Exception {
        connector.setPort(wantedPort);
        connector.open();
        server.addConnector(connector);
        port = connector.getLocalPort();
        baseUrl = "http://localhost:" + port;

        Element descriptor = readDescriptor();
        context.registerBean("applicationProperties", ApplicationProperties.class,
                () -> new StandinApplicationProperties(product, baseUrl));
        context.registerBean("pluginLicenseManager", StandinPluginLicenseManager.class,
                StandinPluginLicenseManager::new);
        StandinCrowd crowd = new StandinCrowd(); // CrowdService, CrowdDirectoryService, DirectoryManager, DirectoryInstanceLoader
        context.registerBean("crowd", StandinCrowd.class, () -> crowd);
        StandinUsers users = new StandinUsers(crowd);
        StandinUserManager userManager = new StandinUserManager(product, users);
        context.registerBean("standinUsers", StandinUsers.class, () -> users);
        context.registerBean("userManager", StandinUserManager.class, () -> userManager);
        context.registerBean("webSudoManager", StandinWebSudoManager.class, () -> new StandinWebSudoManager(userManager));
        context.registerBean("pluginAccessor", StandinPluginAccessor.class, () -> new StandinPluginAccessor(
                descriptor == null ? "" : descriptor.getAttribute("key"), pluginVersion(descriptor)));
        // The home is a fresh temporary directory that stop deletes with everything in it, unlike
        // a real Jira or Confluence home, which persists across restarts.
        home = Files.createTempDirectory("standin-home").toFile();
        StandinComponentLocator componentLocator = new StandinComponentLocator(context);
        ComponentLocator.setComponentLocator(componentLocator);
        context.registerBean("componentLocator", StandinComponentLocator.class, () -> componentLocator);
        context.registerBean("schedulerService", StandinSchedulerService.class, () -> schedulerService);
        context.registerBean("eventPublisher", StandinEventPublisher.class, () -> eventPublisher);
        context.registerBean("auditService", StandinAuditService.class, StandinAuditService::new);
        context.registerBean("templateRenderer", StandinTemplateRenderer.class, StandinTemplateRenderer::new);
        context.registerBean("pluginSettingsFactory", StandinPluginSettingsFactory.class, StandinPluginSettingsFactory::new);
        context.registerBean("activeObjects", StandinActiveObjects.class, StandinActiveObjects::new); // + TransactionTemplate
        if (product.equals("jira")) {
            context.registerBean("clusterManager", StandinJiraClusterManager.class, StandinJiraClusterManager::new);
            context.registerBean("clusterMessagingService", StandinClusterMessagingService.class, StandinClusterMessagingService::new);
            context.registerBean("jiraLicenseService", StandinJiraLicenseService.class, StandinJiraLicenseService::new);
            context.registerBean("groupPickerSearchService", StandinGroupPickerSearchService.class,
                    () -> new StandinGroupPickerSearchService(crowd));
            context.registerBean("loginService", StandinLoginService.class, () -> new StandinLoginService(crowd));
            context.registerBean("jiraUserManager", StandinJiraUserManager.class, () -> new StandinJiraUserManager(users));
            context.registerBean("mailQueue", StandinMailQueue.class, StandinMailQueue::new);
            context.registerBean("jiraHome", StandinJiraHome.class, () -> new StandinJiraHome(home));
        } else if (product.equals("confluence")) {
            context.registerBean("bootstrapManager", StandinBootstrapManager.class, () -> new StandinBootstrapManager(home));
        } else if (product.equals("bamboo")) {
            context.registerBean("bambooClusterNodeHeartbeatService", StandinBambooClusterNodeHeartbeatService.class,
                    StandinBambooClusterNodeHeartbeatService::new);
            StandinBambooMailService bambooMail = new StandinBambooMailService();
            eventPublisher.register(bambooMail);
            context.registerBean("bambooMailService", StandinBambooMailService.class, () -> bambooMail);
        }
        if (product.equals("confluence")) {
            context.registerBean("userAccessor", StandinUserAccessor.class, () -> new StandinUserAccessor(users));
            context.registerBean("confluenceAccessManager", StandinConfluenceAccessManager.class,
                    () -> new StandinConfluenceAccessManager(users));
            context.registerBean("systemInformationService", StandinSystemInformationService.class,
                    StandinSystemInformationService::new);
            context.registerBean("clusterManager", StandinClusterManager.class, StandinClusterManager::new);
            // read-only (maintenance) mode off unless a test turns it on
            context.registerBean("accessModeService", StandinAccessModeService.class, StandinAccessModeService::new);
            context.registerBean("multiQueueTaskManager", StandinMultiQueueTaskManager.class, StandinMultiQueueTaskManager::new);
            com.atlassian.spring.container.ContainerManager.setComponentLookup(
                    name -> context.containsBean(name) ? context.getBean(name) : null);
        }
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context);
        scanner.getBeanDefinitionDefaults().setLazyInit(true);
        scanner.addIncludeFilter(new AnnotationTypeFilter(productComponent));
        scanner.setBeanNameGenerator((definition, registry) -> {
            Map<String, Object> attributes = definition instanceof AnnotatedBeanDefinition
                    ? ((AnnotatedBeanDefinition) definition).getMetadata().getAnnotationAttributes(productComponent.getName())
                    : null;
            String name = attributes == null ? "" : (String) attributes.get("value");
            return name.isEmpty() ? AnnotationBeanNameGenerator.INSTANCE.generateBeanName(definition, registry) : name;
        });
        Set<String> hostBeans = Set.of(context.getBeanDefinitionNames());
        // Scanned plug-in beans are registered in the same Spring context as the host services
        // here, whereas a real Atlassian host gives the plug-in its own Spring context inside an
        // OSGi bundle and reaches host services only through imported components.
        scanner.scan(SCANNED_PACKAGES);
        context.refresh();
        int beans = 0;
        for (String name : context.getBeanDefinitionNames()) {
            if (!hostBeans.contains(name)) {
                // A bean that fails here is dropped and the start continues, while a real
                // Atlassian host leaves the plug-in disabled when the plug-in's Spring context
                // cannot be built.
                beans += createPluginBean(name) ? 1 : 0;
            }
        }
        LOG.info("Spring context holds {} plug-in beans", beans);

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        if (product.equals("jira")) {
            // before the plug-in's filters: Jira's authentication context knows each request's user
            handler.addFilter(StandinJiraAuthenticationContext.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        } else { // Confluence's and Bamboo's authenticators record a login in this Crowd
            handler.setAttribute(StandinCrowd.class.getName(), crowd);
        }
        if (descriptor != null) {
            mountModules(handler, descriptor);
        }
        server.setHandler(handler);
        server.start();
        LOG.info("{} stand-in host started at {}", product, baseUrl);
        Plugin plugin = descriptor == null ? null
                : context.getBean(StandinPluginAccessor.class).getPlugin(descriptor.getAttribute("key"));
        if (plugin != null) {
            eventPublisher.publish(new PluginEnabledEvent(plugin));
        }
    }

    /** The plug-in's {@code atlassian-plugin.xml}, or null if it is not on the classpath. */
    private Element readDescriptor() throws Exception {
        InputStream in = context.getClassLoader().getResourceAsStream(DESCRIPTOR);
        if (in == null) {
            LOG.warn("No {} on the classpath: no modules mounted", DESCRIPTOR);
            return null;
        }
        try (in) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    /** The {@code <plugin-info><version>} of the descriptor, or null. */
    private static String pluginVersion(Element descriptor) {
        if (descriptor != null) {
            for (Element info : children(descriptor, "plugin-info")) {
                List<Element> versions = children(info, "version");
                if (!versions.isEmpty()) {
                    return versions.get(0).getTextContent().trim();
                }
            }
        }
        return null;
    }

    /**
     * Creates the lazy plug-in bean; one that cannot be created (e.g. a dependency no stand-in or plug-in bean
     * gives yet) is logged in one line and removed from the context, and the start goes on.
     */
    private boolean createPluginBean(String name) {
        String className = context.getBeanDefinition(name).getBeanClassName();
        try {
            context.getBean(name);
            return true;
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Skipping plug-in bean {} ({}): {}", name, className, reason(e));
            LOG.debug("Creating plug-in bean {} failed", name, e);
            context.removeBeanDefinition(name);
            return false;
        }
    }

    /** One line on why a bean could not be created: the missing dependency if that was it. */
    private static String reason(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof NoSuchBeanDefinitionException) {
                NoSuchBeanDefinitionException missing = (NoSuchBeanDefinitionException) t;
                return "missing dependency " + (missing.getResolvableType() != null
                        ? missing.getResolvableType() : missing.getBeanName());
            }
            if (t instanceof LinkageError) {
                return "missing class " + t.getMessage();
            }
        }
        Throwable root = e instanceof NestedRuntimeException ? ((NestedRuntimeException) e).getMostSpecificCause() : e;
        return root.getClass().getSimpleName() + ": " + root.getMessage();
    }

    private void mountModules(ServletContextHandler handler, Element root) {
        for (Element servlet : children(root, "servlet")) {
            Servlet instance = (Servlet) create(servlet, servlet.getAttribute("class"));
            if (instance != null) {
                ServletHolder holder = new ServletHolder(servlet.getAttribute("key"), instance);
                for (Element pattern : children(servlet, "url-pattern")) {
                    handler.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
                }
            }
        }
        List<Element> filters = children(root, "servlet-filter");
        // All plug-in filters go into this one Jetty handler, sorted by location index and then
        // weight: a before-login filter (index 1) with weight 200 still runs ahead of a
        // before-dispatch filter (index 3) with weight 10. A real Atlassian host instead runs each
        // location at its own point in its own filter chain.
        filters.sort(Comparator.comparingInt(Host::filterLocation).thenComparingInt(Host::filterWeight));
        for (Element filter : filters) {
            Filter instance = (Filter) create(filter, filter.getAttribute("class"));
            if (instance != null) {
                EnumSet<DispatcherType> dispatchers = EnumSet.noneOf(DispatcherType.class);
                for (Element dispatcher : children(filter, "dispatcher")) {
                    dispatchers.add(DispatcherType.valueOf(dispatcher.getTextContent().trim().toUpperCase()));
                }
                if (dispatchers.isEmpty()) {
                    dispatchers.add(DispatcherType.REQUEST);
                }
                FilterHolder holder = new FilterHolder(instance);
                holder.setName(filter.getAttribute("key"));
                for (Element pattern : children(filter, "url-pattern")) {
                    handler.addFilter(holder, pattern.getTextContent().trim(), dispatchers);
                }
            }
        }
        for (Element rest : children(root, "rest")) {
            mountRest(handler, rest);
        }
    }

    private void mountRest(ServletContextHandler handler, Element rest) {
        // Only the numbered version is mounted: path /sync/ with version 1.0 gives /rest/sync/1.0.
        // A real Atlassian host also serves each REST module under latest in place of the version.
        String path = "/rest/" + rest.getAttribute("path").replaceAll("^/+|/+$", "") + "/" + rest.getAttribute("version");
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.setResourceLoader(context);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        Set<String> classNames = new TreeSet<>();
        for (Element pkg : children(rest, "package")) {
            scanner.findCandidateComponents(pkg.getTextContent().trim())
                    .forEach(definition -> classNames.add(definition.getBeanClassName()));
        }
        ResourceConfig config = new ResourceConfig()
                .register(JacksonFeature.class)
                .property(ServerProperties.WADL_FEATURE_DISABLE, true);
        int resources = 0;
        for (String className : classNames) {
            Object instance = create(rest, className);
            if (instance != null) {
                config.register(instance);
                resources += instance.getClass().isAnnotationPresent(Path.class) ? 1 : 0;
            }
        }
        if (resources == 0) {
            LOG.warn("REST module {} has no resources that can be created: {} not mounted", rest.getAttribute("key"), path);
            return;
        }
        ServletHolder holder = new ServletHolder(rest.getAttribute("key"), new ServletContainer(config));
        holder.setInitOrder(1);
        handler.addServlet(holder, path + "/*");
        LOG.info("REST module {} at {} with {} resources", rest.getAttribute("key"), path, resources);
    }

    /**
     * The bean of the class if there is one, else a new instance autowired by the context; null (with a warning)
     * if the class is missing or cannot be created.
     */
    private Object create(Element module, String className) {
        Class<?> type;
        try {
            type = Class.forName(className, true, context.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            LOG.warn("Skipping {} {}: class {} is not on the classpath", module.getTagName(), module.getAttribute("key"), className);
            return null;
        }
        try {
            String[] names = context.getBeanNamesForType(type);
            return names.length == 1 ? context.getBean(names[0]) : context.getAutowireCapableBeanFactory().createBean(type);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Skipping {} {}: {} cannot be created: {}", module.getTagName(), module.getAttribute("key"), className, reason(e));
            LOG.debug("Creating {} failed", className, e);
            return null;
        }
    }

    private static int filterLocation(Element filter) {
        int index = FILTER_LOCATIONS.indexOf(filter.getAttribute("location"));
        return index < 0 ? FILTER_LOCATIONS.size() - 1 : index;
    }

    private static int filterWeight(Element filter) {
        String weight = filter.getAttribute("weight");
        return weight.isEmpty() ? 100 : Integer.parseInt(weight.trim());
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tagName.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    public int getPort() {
        return port;
    }

    /** {@code http://localhost:<port>}. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public ApplicationContext getContext() {
        return context;
    }

    public void stop() {
        schedulerService.shutdown();
        try {
            server.stop();
        } catch (Exception e) {
            LOG.warn("Stopping Jetty failed", e);
        }
        connector.close();
        if (context.isActive()) {
            context.close();
        }
        deleteHome();
    }

    /** Deletes the temporary home directory and all in it. */
    private void deleteHome() {
        if (home == null) {
            return;
        }
        try (var paths = Files.walk(home.toPath())) {
            for (var path : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(path);
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("Deleting the home directory {} failed", home, e);
        }
    }
}
