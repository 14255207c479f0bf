/*
 * Collects the entries of an editor completion menu in one list, in the order they are added. Each
 * add overload builds a SimpleContextEntry from its source with a category, the text shown in the
 * menu and the text to insert. addChannels asks the EditorService for the current process scenario
 * and adds one call template per channel. Replacement texts for methods and channels wrap the
 * first argument between the markers %A and %E.
 */
package emds.epi.decl.intellisense;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.server.baseservices.EditorService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ContextInfo {

    /**
     * Kept in insertion order; duplicates are not filtered.
     */
    private List<ContextInfoEntry> entries = new ArrayList<ContextInfoEntry>();

    public void add(Field field) {
        SimpleContextEntry data = new SimpleContextEntry(ContextInfoEntry.CAT_ATTRIBUTE);
        data.setInfo(field.getName() + " - " + field.getType().getSimpleName());
        data.setReplacementText(field.getName());
        entries.add(data);
    }

    /**
     * Returns the live list itself, so changes made by a caller change this menu.
     */
    public List<ContextInfoEntry> getEntries() {
        return entries;
    }

    public void add(ContextInfoEntry entry) {
        entries.add(entry);
    }

    /**
     * Builds two strings. For foo(int, String) returning boolean, the info is "foo(int,String) -
     * boolean" and the replacement is "foo(%Aint%E,String)"; with no parameters they are "foo() -
     * void" and "foo()".
     */
    public void add(Method method) {
        SimpleContextEntry data = new SimpleContextEntry(ContextInfoEntry.CAT_METHOD);
        StringBuilder methodInfo = new StringBuilder();
        boolean neadSep = false;
        Class<?>[] parameterTypes = method.getParameterTypes();
        methodInfo.append(method.getName());
        methodInfo.append('(');
        for (Class<?> parameter : parameterTypes) {
            if (neadSep) {
                methodInfo.append(",");
            }
            methodInfo.append(parameter.getSimpleName());
            neadSep = true;
        }
        methodInfo.append(") - ");
        methodInfo.append(method.getReturnType().getSimpleName());

        data.setInfo(methodInfo.toString());
        // Clears the builder so it can be reused for the replacement text.
        methodInfo.setLength(0);

        neadSep = false;
        methodInfo.append(method.getName());
        methodInfo.append('(');
        // Only the first parameter is wrapped in markers; the loop below starts at index 1 and
        // adds the rest plain.
        if (parameterTypes.length > 0) {
            methodInfo.append("%A");
            methodInfo.append(parameterTypes[0].getSimpleName());
            methodInfo.append("%E");
        }

        for (int i = 1; i < parameterTypes.length; i++) {
            Class<?> parameter = parameterTypes[i];
            methodInfo.append(",");
            methodInfo.append(parameter.getSimpleName());
        }
        methodInfo.append(")");
        data.setReplacementText(methodInfo.toString());
        entries.add(data);
    }

    public void add(Parameter parameter) {
        SimpleContextEntry data = new SimpleContextEntry(ContextInfoEntry.CAT_ATTRIBUTE);
        data.setInfo(parameter.getName() + " - " + parameter.getJavaClass2().getSimpleName());
        data.setReplacementText(parameter.getName());
        entries.add(data);
    }

    public void add(JavaVariableDeclaration decl) {
        SimpleContextEntry data = new SimpleContextEntry(ContextInfoEntry.CAT_ATTRIBUTE);
        data.setInfo(decl.getName() + " - " + decl.getType().getSimpleName());
        data.setReplacementText(decl.getName());
        entries.add(data);
    }

    public void add(String info, String insertText, int category, String group) {
        SimpleContextEntry data = new SimpleContextEntry(category, group);
        data.setInfo(info);
        data.setReplacementText(insertText);
        entries.add(data);
    }

    public void add(String info, String insertText, int category) {
        // A null group is passed on unchanged to the entry.
        add(info, insertText, category, null);
    }

    /**
     * Adds one entry per channel in the current scenario, loading each channel and then its
     * default operation. Only the parameters kept by INPUT_FILTER appear. For a channel named Mail
     * with inputs to and body, the text is "Channels.Mail(%Ato%E, body)".
     */
    public void addChannels() {
        EditorService editorService = (EditorService) ServiceRegistry.getServiceInstance("EditorService", EditorService.class);
        List<ScenarioElementInfo<Channel>> infos = editorService.getCurrentProcessScenario().getInfos(Channel.class);
        for (ScenarioElementInfo<Channel> entry : infos) {
            SimpleContextEntry data = new SimpleContextEntry(ContextInfoEntry.CAT_METHOD);
            StringBuilder call = new StringBuilder();
            Channel channel = editorService.getCurrentProcessScenario().load(entry.getReference());
            ServiceInterface serviceIf = editorService.getCurrentProcessScenario().load(channel.getDefaultOperation());
            boolean needSep = false;
            // Unlike add(Method), arguments here are separated by ", " and are named by parameter
            // name, not type.
            call.append("Channels.");
            call.append(channel.getName());
            call.append("(");
            for (Parameter param : TypeHelper.filterParameters(serviceIf.getParameter(), TypeHelper.INPUT_FILTER, false)) {
                if (needSep) {
                    call.append(", ");
                    call.append(param.getName());
                } else {
                    call.append("%A");
                    call.append(param.getName());
                    call.append("%E");
                }
                needSep = true;
            }
            call.append(")");
            // The menu text takes its name from the scenario info, while the inserted call uses
            // the loaded channel's name.
            data.setInfo("Call channel: " + entry.getName());
            data.setReplacementText(call.toString());
            entries.add(data);
        }
    }
}
