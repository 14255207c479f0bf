/*
 * Maps a source expression onto the text content of a target node. The value is evaluated against
 * the source node in a fresh context frame and written through the message constructor.
 */
package emds.mapping;

import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.data.StructuredContent;
import emds.mapping.expr.Expression;
import emds.mapping.expr.MappingContext;
import emds.mapping.type.AttributeDef;

import java.util.logging.Level;

/**
 * value mapping for tree nodes (structured contents).
 */
public class NodeValueMapping extends ValueMapping {

    NodeValueMapping(Expression source, AttributeDef target) {
        super(source, target);
    }

    @Override
    public NodeValueMapping makeClone() {
        return new NodeValueMapping(source, getTarget());
    }

    @Override
    public void perform(StructuredContent sourceNode, MessageConstructor constructor, MappingContext context) throws Exception {
        context.createFrame();
        Object sourceValue = source.evalToValue(sourceNode, context);
        String targetName = target.getSimpleName();
        // A null value is skipped for an optional target, while a required target receives the
        // default target value instead.
        if (sourceValue != null || !target.isOptional()) {
            if (sourceValue == null) {
                sourceValue = this.getDefaultTargetValue();
            }
            logger.log(Level.FINE, "assign \"{1}\" to {0}", new Object[] {
                    targetName, sourceValue });
            constructor.addContent(sourceValue);
        }
        context.releaseFrame();
    }

}
