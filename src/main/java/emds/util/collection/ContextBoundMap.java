/*
 * Map whose changes, made while a RuntimeContext is active, stay private to that context until it
 * commits. Each instance keeps a ContextManager in the context under its own name. The first
 * change in a context copies the shared image into a private map and also records the change as an
 * operation. On a committed close, those operations are replayed onto a fresh copy of the current
 * image, which then replaces it; otherwise they are dropped. Outside any context, changes go
 * straight to the shared image.
 */
package emds.util.collection;

import emds.epi.impl.context.ContextTransactionMember;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class allows to create a map, its entries are bound to the context. Changes in the map
 * are only applied, if the context will be closed successfully, else the changes will be discarded.
 *
 */
public class ContextBoundMap<Key, Value> {

    /**
     * Shared by all instances, so each map gets a distinct context object name.
     */
    private static AtomicInteger counter = new AtomicInteger();

    /**
     * Volatile and replaced as a whole on commit, so readers outside a context see either the old
     * map or the new one.
     */
    private volatile Map<Key, Value> image = new ConcurrentHashMap<Key, Value>();
    /**
     * Non-null only inside close's synchronized block; the recorded operations write to it, so
     * they may run only there.
     */
    private Map<Key, Value> clonedImage = null;

    private String contextName = null;

    public ContextBoundMap() {
        contextName = ContextBoundMap.class.getCanonicalName() + counter.incrementAndGet();
    }

    class ContextManager extends TransactionAdapter implements ContextTransactionMember {

        private List<ContextOperation> pendingOps = new ArrayList<ContextOperation>();
        private Map<Key, Value> taImage = null;

        public void registerOperation(ContextOperation operation) {
            pendingOps.add(operation);
        }

        public boolean isTaActive() {
            return taImage != null;
        }

        /**
         * The private copy is made on first use, under the same lock that close holds while it
         * swaps image.
         */
        public Map<Key, Value> getAFIMMap() {
            if (taImage == null) {
                synchronized (ContextBoundMap.this) {
                    taImage = new HashMap<Key, Value>(image);
                }
            }
            return taImage;
        }

        public Object getContextObject() {
            return this;
        }

        @Override
        public void close() {
            // protocol state 1: the transaction was committed
            if (getProtocollState() == 1) {
                synchronized (ContextBoundMap.this) {
                    // Replaying onto the current image rather than installing taImage keeps
                    // changes committed by other contexts since the snapshot. Example: image
                    // {a=1}; this context puts b=2; another commits c=3; this commit then yields
                    // {a=1,c=3,b=2}.
                    clonedImage = new ConcurrentHashMap<Key, Value>(image);
                    // Operations run in the order they were registered, so a remove after a put of
                    // the same key still wins.
                    for (ContextOperation op : pendingOps) {
                        op.executOperation();
                    }
                    image = clonedImage;
                    clonedImage = null;
                }
            }
            // No more needed
            pendingOps.clear();
            taImage = null;
        }
    }

    private ContextManager getContextManager() {
        RuntimeContext context = RuntimeContext.obtainContext();
        // Creates the manager on the first write in this context; later calls get the same one
        // back.
        if (!context.containsContextObject(contextName)) {
            context.addContextObject(contextName, new ContextManager());
        }
        return context.safeOrNullGet(contextName, ContextManager.class);
    }

    public boolean contains(Key key) {
        return getReadOnlyMap().containsKey(key);
    }

    public void put(final Key key, final Value value) {
        if (RuntimeContext.isActive()) {
            ContextManager ctxtManager = getContextManager();
            ctxtManager.registerOperation(new ContextOperation() {
                public void executOperation() {
                    // The captured key and value are applied again at commit; the line after
                    // applies them at once, so reads in this context see the change.
                    clonedImage.put(key, value);
                }
            });
            ctxtManager.getAFIMMap().put(key, value);
        } else {
            image.put(key, value);
        }
    }

    public Value remove(final Key key) {
        if (RuntimeContext.isActive()) {
            ContextManager ctxtManager = getContextManager();
            ctxtManager.registerOperation(new ContextOperation() {
                public void executOperation() {
                    clonedImage.remove(key);
                }
            });
            // The returned value comes from the private copy, not from the shared image.
            return ctxtManager.getAFIMMap().remove(key);
        } else {
            return image.remove(key);
        }
    }

    public Map<Key, Value> getReadOnlyMap() {
        // if no context is active, return the image
        if (!RuntimeContext.isActive()) {
            return image;
        }
        // Looked up without creating a manager, so reads alone never register one. Until a write
        // occurs in this context, reads see the shared image.
        ContextManager ctxManager = RuntimeContext.obtainContext().safeOrNullGet(contextName, ContextManager.class);
        if (ctxManager != null && ctxManager.isTaActive()) {
            return ctxManager.getAFIMMap();
        } else {
            return image;
        }
    }

    /**
     * Put all elements of the given map into this map.
     *
     * @param values
     */
    public void putAll(final ContextBoundMap<? extends Key, ? extends Value> values) {
        if (RuntimeContext.isActive()) {
            ContextManager ctxtManager = getContextManager();
            // Takes the other map's shared image, so that map's own uncommitted changes in this
            // context are not included.
            final Map<? extends Key, ? extends Value> clonedMap = values.image;
            ctxtManager.registerOperation(new ContextOperation() {
                public void executOperation() {
                    clonedImage.putAll(clonedMap);
                }
            });
            ctxtManager.getAFIMMap().putAll(clonedMap);
        } else {
            image.putAll(values.image);
        }
    }

    public void clear() {
        if (RuntimeContext.isActive()) {
            ContextManager ctxtManager = getContextManager();
            ctxtManager.registerOperation(new ContextOperation() {
                public void executOperation() {
                    // At commit this also removes entries that other contexts committed after this
                    // context's snapshot.
                    clonedImage.clear();
                }
            });
            ctxtManager.getAFIMMap().clear();
        } else {
            image.clear();
        }
    }

    public Value get(Key key) {
        return getReadOnlyMap().get(key);
    }

    public Set<Key> keySet() {
        // The set is a view of whichever map getReadOnlyMap picks at this moment.
        return getReadOnlyMap().keySet();
    }

    public Collection<Value> values() {
        return getReadOnlyMap().values();
    }

    public Set<java.util.Map.Entry<Key, Value>> entrySet() {
        return getReadOnlyMap().entrySet();
    }

}
