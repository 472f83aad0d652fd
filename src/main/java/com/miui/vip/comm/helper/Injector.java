/*
 * Fills fields marked @Inject on an object by reflection, taking values from an IProviders source.
 * Each field is matched by its @Named alias, or else by its name and then by the first provider of
 * its type; a field with no match aborts with IllegalStateException. The fields found for each
 * class are cached, so later injections of the same class skip the scan. withProviders layers an
 * object's own @Provider fields over this injector as a SubInjector that falls back to its parent.
 * installGlobal publishes an injector for getGlobal.
 */
package com.miui.vip.comm.helper;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.miui.vip.comm.ICache;
import com.miui.vip.comm.IFork;
import com.miui.vip.comm.IInjector;
import com.miui.vip.comm.ILogger;
import com.miui.vip.comm.IProviders;
import com.miui.vip.comm.Provider;
import com.miui.vip.comm.cache.CacheFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

public class Injector<T extends IInjector & IFork> implements IInjector, IFork<T, Object> {
    private static final ILogger logger = Logger.create(Injector.class);
    @SuppressWarnings("rawtypes")
    private static final ICache<Class, List<InjectField>> injectFieldCache = CacheFactory.createLruCache(2, 30);
    /**
     * volatile so an injector installed on one thread is seen by getGlobal on others.
     */
    private static volatile Injector globalInstance;
    private IProviders providers;

    private Injector(@NonNull final IProviders providers) {
        Objects.requireNonNull(providers);
        this.providers = providers;
    }

    /**
     * Throws NullPointerException until some injector has called installGlobal.
     */
    public static Injector getGlobal() {
        final Injector inj = globalInstance;
        Objects.requireNonNull(inj, "call installGlobal first.");
        return inj;
    }

    public static Injector create(@NonNull final IProviders providers) {
        return new Injector(providers);
    }

    /**
     * A final field is not set: the IllegalAccessException is caught and only logged, and
     * injection of the other fields goes on. A value whose type does not fit the field makes
     * Field.set throw IllegalArgumentException, which is not caught.
     */
    private void injectField(@NonNull final Object target, final Field field, final String alias) {
        final Object match = findProvider(alias, field.getName(), field.getType());
        if (match == null) {
            throw new IllegalStateException(
                    String.format("can't find match token(%s) for %s > %s %s > alias %s"
                            , this, target.getClass(), field.getType().getName(), field.getName(), alias));
        }

        try {
            if (Modifier.isFinal(field.getModifiers())) {
                throw new IllegalAccessException(String.format("can't inject final field : %s, %s", field, alias));
            } else {
                field.setAccessible(true);
                field.set(target, match);
            }
        } catch (IllegalAccessException e) {
            logger.debug("inject fail", e);
        }
    }

    @NonNull
    private static Map<String, Object> collectProviders(@NonNull final Object target) {
        final Field[] fields = target.getClass().getDeclaredFields();
        final Map<String, Object> map = new ArrayMap<>();
        try {
            for (Field field : fields) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);

                    final Provider provider = field.getAnnotation(Provider.class);
                    if (provider != null) {
                        final Object obj = field.get(target);
                        if (obj != null) {
                            String name = provider.name();
                            if (TextUtils.isEmpty(name)) {
                                name = field.getName();
                            }
                            map.put(name, obj);
                        }
                    }
                }
            }
            return map;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    protected Object findProvider(final String alias, final String fieldName, final Class aType) {
        Object provider = null;
        // With an alias, only the alias is looked up, with no name or type fallback. Without one,
        // for a field `ILogger log` it tries providers.get("log") first, then the first entry of
        // getAll(ILogger.class). Returns null when nothing matches.
        if (alias != null) {
            provider = providers.get(alias);
        } else {
            if (fieldName != null) {
                provider = providers.get(fieldName);
                if (provider != null) {
                    return provider;
                }
            }

            if (aType != null) {
                final List<Object> list = providers.getAll(aType);
                if (list != null && !list.isEmpty()) {
                    // With several providers of the type, the first one listed is used.
                    return list.get(0);
                }
            }
        }
        return provider;
    }

    @Override
    public void inject(@NonNull final Object target) {
        Objects.requireNonNull(target);

        final Class<?> aClass = target.getClass();
        // Only getDeclaredFields of the runtime class is scanned, so @Inject fields of
        // superclasses are not filled.
        @SuppressWarnings("unchecked") final List<InjectField> existFields = injectFieldCache.get(aClass);
        // A list is stored only when non-null, so a class with no @Inject fields is never cached
        // and is scanned again on every call.
        if (existFields == null || existFields.isEmpty()) {
            final Field[] fields = aClass.getDeclaredFields();
            List<InjectField> injectFields = null;
            for (Field field : fields) {
                final boolean present = field.isAnnotationPresent(Inject.class);
                if (!present) {
                    continue;
                }

                String alias = null;
                final Named named = field.getAnnotation(Named.class);
                if (named != null) {
                    alias = named.value();
                }
                // Fields are injected during the scan. If one fails, the exception leaves before
                // the list is cached, and the next call scans again.
                injectField(target, field, alias);
                if (injectFields == null) {
                    injectFields = new ArrayList<>();
                }
                injectFields.add(InjectField.create(field, alias));
            }
            if (injectFields != null) {
                //noinspection unchecked
                injectFieldCache.put(aClass, injectFields);
            }
        } else {
            // The cached fields are resolved again for each target, so values are looked up anew
            // every time.
            for (InjectField injectField : existFields) {
                injectField(target, injectField.field, injectField.alias);
            }
        }
    }

    public T withProviders(@NonNull final Object target) {
        Objects.requireNonNull(target);
        final Map<String, Object> map = collectProviders(target);

        return (map.isEmpty() ? ((T) this) :
                ((T) new SubInjector(this, new ProvidersAdapter(map))));
    }

    /**
     * The last injector to call this replaces any earlier one.
     */
    public void installGlobal() {
        globalInstance = this;
    }

    private static class ProvidersAdapter implements IProviders {
        private final Map<String, Object> providerMap;

        ProvidersAdapter(@NonNull Map<String, Object> providerMap) {
            Objects.requireNonNull(providerMap);
            this.providerMap = providerMap;
        }

        @Override
        public <T> T get(@NonNull String alias) {
            //noinspection unchecked
            return (T) providerMap.get(alias);
        }

        @Override
        public <T> List<T> getAll(@NonNull Class<T> aClass) {
            List<T> matchList = null;
            final Collection<Object> objects = providerMap.values();
            for (Object object : objects) {
                if (aClass.isInstance(object)) {
                    if (matchList == null) {
                        matchList = new ArrayList<>();
                    }
                    //noinspection unchecked
                    matchList.add((T) object);
                }
            }
            // Returns an empty list, not null, when nothing matches.
            return matchList == null ? Collections.<T>emptyList() : matchList;
        }
    }

    private static class SubInjector extends Injector {
        private final Injector parent;

        private SubInjector(@NonNull Injector parent, @NonNull IProviders providers) {
            super(providers);
            Objects.requireNonNull(parent);
            this.parent = parent;
        }

        @Override
        protected Object findProvider(final String alias, final String fieldName, final Class aType) {
            Object object = super.findProvider(alias, fieldName, aType);
            if (object == null) {
                object = parent.findProvider(alias, fieldName, aType);
            }
            return object;
        }
    }

    /**
     * Field and alias pair remembered per class in injectFieldCache.
     */
    private static class InjectField {
        final Field field;
        final String alias;

        InjectField(Field field, String alias) {
            this.field = field;
            this.alias = alias;
        }

        static InjectField create(Field field, String alias) {
            return new InjectField(field, alias);
        }
    }
}
