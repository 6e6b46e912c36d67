/*
 * Expands a JSON-like frontend definition by replacing include markers with other content in four
 * fixed passes. Hash replacements are applied first. Then "includeFragment" objects are replaced
 * by recursively expanded files, "includeDynamicFragment" objects by recursively expanded
 * fragments from a DynamicFragmentProvider, "includeFragmentAsString" objects by a file's text as
 * a JSON string, and "includeJavascriptFunction" objects by a JSON model of a function file. The
 * recursion tracks seen file names and seen dynamic identifiers separately to stop include cycles.
 * Most load failures become inline paragraph objects carrying a message instead of exceptions.
 */
package de.priritor.reconfigure.frontenddefinition;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class FrontendDefinitionLoader {

    private FrontendDefinitionLoader() {
    }

    /**
     * Shared mapper used only to serialise values; ObjectMapper may be shared across threads as
     * long as it is not reconfigured, and it never is here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Each marker must be a JSON object holding only that one key with a string value, e.g. {
     * "includeFragment": "a.json" }. Group 1 captures the identifier lazily up to the next quote,
     * so identifiers cannot contain a double quote and, without DOTALL, cannot span lines.
     */
    public static final Pattern INCLUDE_PATTERN = Pattern.compile("\\{[\\s]*\"includeFragment\"[\\s]*:[\\s]*\"(.*?)\"[\\s]*}");
    public static final Pattern INCLUDE_DYNAMIC_PATTERN = Pattern.compile("\\{[\\s]*\"includeDynamicFragment\"[\\s]*:[\\s]*\"(.*?)\"[\\s]*}");
    public static final Pattern INCLUDE_STRING = Pattern.compile("\\{[\\s]*\"includeFragmentAsString\"[\\s]*:[\\s]*\"(.*?)\"[\\s]*}");
    public static final Pattern INCLUDE_JAVASCRIPT_FUNCTION = Pattern.compile("\\{[\\s]*\"includeJavascriptFunction\"[\\s]*:[\\s]*\"(.*?)\"[\\s]*}");
    /**
     * Matches a whole file holding one named function: group 1 is the name, group 2 the parameter
     * list and group 3 the body. DOTALL lets the body span lines, and because the greedy body must
     * be followed by the file's final brace, inner braces stay in the body.
     */
    public static final Pattern JAVASCRIPT_FUNCTION = Pattern.compile("^\\s*function\\s+([a-zA-Z][a-zA-Z0-9_]*)\\s*\\(([a-zA-Z0-9_, ]*)\\)\\s*\\{\\s*(.*)\\s*}\\s*$", Pattern.DOTALL);

    /**
     * Convenience overload with no hash replacements.
     */
    public static String loadFrontendDefinition(final String filename, final StringLoader stringLoader, @Nullable final DynamicFragmentProvider dynamicFragmentProvider) {
        return loadFrontendDefinition(filename, stringLoader, dynamicFragmentProvider, Collections.emptyMap());
    }

    /**
     * Entry point: loads the root file and starts the recursion with empty seen sets, using
     * NullDynamicFragmentProvider when no provider is given. A root that fails to load yields a
     * message fragment instead of an exception.
     */
    public static String loadFrontendDefinition(final String filename, final StringLoader stringLoader, @Nullable final DynamicFragmentProvider dynamicFragmentProvider, final Map<String, String> hashReplacements) {
        final String data = stringLoader.load(filename);
        if (data == null) {
            return createMessageFragment("Failed to load file " + filename);
        }
        final DynamicFragmentProvider currentDynamicFragmentProvider;
        if (dynamicFragmentProvider == null) {
            currentDynamicFragmentProvider = new DynamicFragmentProvider.NullDynamicFragmentProvider();
        } else {
            currentDynamicFragmentProvider = dynamicFragmentProvider;
        }
        return doLoadFrontendDefinition(data, stringLoader, new HashSet<>(), currentDynamicFragmentProvider, new HashSet<>(), hashReplacements);
    }

    /**
     * Runs all four passes over one piece of text; it is called again for every included file and
     * dynamic fragment, so nested markers expand too. Hash replacements run before any marker is
     * searched, so #key# placeholders can also form identifiers.
     */
    private static String doLoadFrontendDefinition(final String data, final StringLoader stringLoader, final Set<String> seenFilenames, final DynamicFragmentProvider dynamicFragmentProvider, final Set<String> seenDynamicIdentifiers, final Map<String, String> hashReplacements) {
        final String dataForInclude = replaceHashReplacements(data, hashReplacements);
        final Matcher m = INCLUDE_PATTERN.matcher(dataForInclude);
        final StringBuffer sb = new StringBuffer();
        boolean foundIncludes = false;
        while (m.find()) {
            foundIncludes = true;
            if (m.groupCount() != 1) {
                throw new FrontendDefinitionLoadException("no identifier found");
            }
            final String currentIdentifier = m.group(1);
            // A file already on the current include chain is replaced by a message instead of
            // being loaded, which stops cycles such as a.json including b.json including a.json.
            if (seenFilenames.contains(currentIdentifier)) {
                m.appendReplacement(sb, Matcher.quoteReplacement(createMessageFragment("Already seen filename " + currentIdentifier)));
                continue;
            }
            try {
                final String currentData = stringLoader.load(currentIdentifier);
                if (currentData == null) {
                    m.appendReplacement(sb, Matcher.quoteReplacement(createMessageFragment("Failed to load file " + currentIdentifier)));
                    continue;
                }
                // The seen set is copied per branch, so two sibling markers may include the same
                // file; only repeats along one path count as cycles.
                final Set<String> currentlySeenFilenames = new HashSet<>(seenFilenames);
                currentlySeenFilenames.add(currentIdentifier);
                final String dataToReplace = doLoadFrontendDefinition(currentData, stringLoader, currentlySeenFilenames, dynamicFragmentProvider, seenDynamicIdentifiers, hashReplacements);
                // quoteReplacement keeps $ and backslashes in the loaded content from being read
                // as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(dataToReplace));
            } catch (final Exception e) {
                // Any exception from loading or nested expansion becomes a message with the
                // exception text, or "null" if it has none, so one bad include does not abort the
                // whole definition.
                m.appendReplacement(sb, Matcher.quoteReplacement(createMessageFragment(e.getMessage())));
            }
        }
        m.appendTail(sb);
        String dataForDynamic;
        // After appendTail, sb also equals the input when nothing matched, so both branches give
        // the same text.
        if (foundIncludes) {
            dataForDynamic = sb.toString();
        } else {
            dataForDynamic = dataForInclude;
        }
        final Matcher dynamicm = INCLUDE_DYNAMIC_PATTERN.matcher(dataForDynamic);
        final StringBuffer sbDynamic = new StringBuffer();
        boolean foundDynamic = false;
        while (dynamicm.find()) {
            foundDynamic = true;
            if (dynamicm.groupCount() != 1) {
                throw new FrontendDefinitionLoadException("no identifier found");
            }
            final String currentIdentifier = dynamicm.group(1);
            // Dynamic identifiers have their own seen set, so a fragment and a file may share a
            // name without being treated as a cycle.
            if (seenDynamicIdentifiers.contains(currentIdentifier)) {
                dynamicm.appendReplacement(sbDynamic, Matcher.quoteReplacement(createMessageFragment("Already seen fragment identifier " + currentIdentifier)));
                continue;
            }
            // Unlike the file loads, this call and the nested expansion are not inside a try, so
            // an exception from the provider propagates to the caller.
            final String currentData = dynamicFragmentProvider.provideFragment(currentIdentifier);
            if (currentData == null) {
                dynamicm.appendReplacement(sbDynamic, Matcher.quoteReplacement(createMessageFragment("Failed to load dynamic fragment " + currentIdentifier)));
                continue;
            }
            final Set<String> currentlySeenDynamicIdentifiers = new HashSet<>(seenDynamicIdentifiers);
            currentlySeenDynamicIdentifiers.add(currentIdentifier);
            // The fragment is expanded with the current file chain, so files it includes are still
            // checked against the files above it.
            final String dataToReplace = doLoadFrontendDefinition(currentData, stringLoader, seenFilenames, dynamicFragmentProvider, currentlySeenDynamicIdentifiers, hashReplacements);
            dynamicm.appendReplacement(sbDynamic, Matcher.quoteReplacement(dataToReplace));
        }
        dynamicm.appendTail(sbDynamic);
        String dataForString;
        if (foundDynamic) {
            dataForString = sbDynamic.toString();
        } else {
            dataForString = dataForDynamic;
        }
        final Matcher stringm = INCLUDE_STRING.matcher(dataForString);
        final StringBuffer sbString = new StringBuffer();
        boolean foundString = false;
        while (stringm.find()) {
            foundString = true;
            if (stringm.groupCount() != 1) {
                throw new FrontendDefinitionLoadException("no identifier found for string");
            }
            final String currentIdentifier = stringm.group(1);
            // The seen set is used here only to refuse files on the current chain; the loaded text
            // is neither hash-replaced nor expanded, so any markers inside it stay literal.
            if (seenFilenames.contains(currentIdentifier)) {
                stringm.appendReplacement(sbString, Matcher.quoteReplacement(createMessageFragment("Already seen filename " + currentIdentifier)));
                continue;
            }
            try {
                final String currentData = stringLoader.load(currentIdentifier);
                if (currentData == null) {
                    stringm.appendReplacement(sbString, Matcher.quoteReplacement(createMessageFragment("Failed to load file with string " + currentIdentifier)));
                    continue;
                }
                // Jackson writes the text as a quoted JSON string literal, e.g. a line break
                // becomes \n, so the marker object is replaced by a string value.
                stringm.appendReplacement(sbString, Matcher.quoteReplacement(objectMapper.writeValueAsString(currentData)));
            } catch (final Exception e) {
                stringm.appendReplacement(sbString, Matcher.quoteReplacement(createMessageFragment(e.getMessage())));
            }
        }
        stringm.appendTail(sbString);
        String dataForJavascriptFunction;
        if (foundString) {
            dataForJavascriptFunction = sbString.toString();
        } else {
            dataForJavascriptFunction = dataForString;
        }
        final Matcher javascriptFunctionm = INCLUDE_JAVASCRIPT_FUNCTION.matcher(dataForJavascriptFunction);
        final StringBuffer sbJavascriptFunction = new StringBuffer();
        boolean foundJavascriptFunction = false;
        while (javascriptFunctionm.find()) {
            foundJavascriptFunction = true;
            if (javascriptFunctionm.groupCount() != 1) {
                throw new FrontendDefinitionLoadException("no identifier found for javascriptFunction");
            }
            final String currentIdentifier = javascriptFunctionm.group(1);
            if (seenFilenames.contains(currentIdentifier)) {
                javascriptFunctionm.appendReplacement(sbJavascriptFunction, Matcher.quoteReplacement(createMessageFragment("Already seen filename " + currentIdentifier)));
                continue;
            }
            try {
                final String currentData = stringLoader.load(currentIdentifier);
                if (currentData == null) {
                    javascriptFunctionm.appendReplacement(sbJavascriptFunction, Matcher.quoteReplacement(createMessageFragment("Failed to load file with javascriptFunction " + currentIdentifier)));
                    continue;
                }
                // The file must hold exactly one function definition; its parsed model is inserted
                // as JSON, or a message fragment if the format does not match.
                javascriptFunctionm.appendReplacement(sbJavascriptFunction, Matcher.quoteReplacement(parseJavascriptFunctionFile(currentData)));
            } catch (final Exception e) {
                javascriptFunctionm.appendReplacement(sbJavascriptFunction, Matcher.quoteReplacement(createMessageFragment(e.getMessage())));
            }
        }
        javascriptFunctionm.appendTail(sbJavascriptFunction);
        String dataForReturn;
        if (foundJavascriptFunction) {
            dataForReturn = sbJavascriptFunction.toString();
        } else {
            dataForReturn = dataForJavascriptFunction;
        }
        return dataForReturn;
    }

    private static String parseJavascriptFunctionFile(final String fileContent) throws IOException {
        final Matcher m = JAVASCRIPT_FUNCTION.matcher(fileContent);
        if (!m.matches()) {
            return createMessageFragment("File does not match Javascript function file format required for automatic parsing. Please check the refapp or docs.");
        }
        final String name = m.group(1).trim();
        // A blank parameter list gives no arguments; otherwise the list is split on commas and the
        // spaces around them, e.g. "a, b" gives ["a", "b"].
        final String[] args = m.group(2).trim().isEmpty() ? new String[0] : m.group(2).split("\\s*,\\s*");
        final String code = m.group(3).trim();
        final JavascriptFunctionModel javascriptFunctionModel = new JavascriptFunctionModel(name, args, code);

        return objectMapper.writeValueAsString(javascriptFunctionModel);
    }

    /**
     * Each entry replaces every literal #key# with its value, e.g. {"v": "1"} turns "#v#" into
     * "1". Entries run in the map's iteration order, so a value that contains another #key# is
     * replaced again only if that entry comes later.
     */
    private static String replaceHashReplacements(String data, final Map<String, String> hashReplacements) {
        for (final Map.Entry<String, String> entry : hashReplacements.entrySet()) {
            final String key = "#" + entry.getKey() + "#";
            data = data.replace(key, entry.getValue());
        }
        return data;
    }

    /**
     * Builds a paragraph element as JSON text; the content is escaped with Jackson's
     * JsonStringEncoder so quotes and line breaks in messages cannot break the surrounding JSON,
     * and a null message becomes "null".
     */
    private static String createMessageFragment(final String content) {
        return "{ \"type\": \"paragraph\",\n" +
            " \"content\": \"" + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(content))) + "\" }";
    }

}
