/*
 * Builds the app's dependency graph as nested component objects: the application-level component
 * makes retained components, each retained component makes activity and view-model components,
 * activities make fragment and view components, and fragments make view-with-fragment components.
 * Inner classes keep a reference to their enclosing component, so a child reads its parent's state
 * through the outer instance. A retained component lazily creates one Consumer, one
 * PlaylistWebSocket and one lifecycle object, and shares them with every activity and view model
 * built under it. Each builder that takes an argument needs it set before build(), or build()
 * throws.
 */
package com.jalsatra;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.hosopy.actioncable.Consumer;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.activities.MainActivity_MembersInjector;
import com.jalsatra.di.AppModule;
import com.jalsatra.di.SocketModule;
import com.jalsatra.fragments.PlaylistFragment;
import com.jalsatra.services.PlaylistWebSocket;
import com.jalsatra.viewmodels.PlaylistViewModel;
import com.jalsatra.viewmodels.PlaylistViewModel_HiltModules_KeyModule_ProvideFactory;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.MemoizedSentinel;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * Root component. It keeps only the ApplicationContextModule, which activity components read to
 * pass the Application into the view-model factory.
 */
public final class DaggerJalsatra_HiltComponents_SingletonC extends Jalsatra_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    /**
     * Takes no arguments. Each build() creates a fresh SocketModule, so every retained component
     * gets its own Consumer and PlaylistWebSocket rather than one per application.
     */
    private final class ActivityRetainedCBuilder implements Jalsatra_HiltComponents.ActivityRetainedC.Builder {
        private ActivityRetainedCBuilder() {
        }

        public Jalsatra_HiltComponents.ActivityRetainedC build() {
            return new ActivityRetainedCImpl(new SocketModule());
        }
    }


    /**
     * Collects modules for the root component. Of these, only applicationContextModule is
     * required.
     */
    public static final class Builder {
        private ApplicationContextModule applicationContextModule;

        private Builder() {
        }

        /**
         * A null argument is rejected here with a NullPointerException, not later at build().
         */
        public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
            this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
            return this;
        }

        @Deprecated
        public Builder appModule(AppModule appModule) {
            Preconditions.checkNotNull(appModule);
            return this;
        }

        public Jalsatra_HiltComponents.SingletonC build() {
            // Throws IllegalStateException when applicationContextModule was never set, so the
            // builder must be given it first.
            Preconditions.checkBuilderRequirement(this.applicationContextModule, ApplicationContextModule.class);
            return new DaggerJalsatra_HiltComponents_SingletonC(this.applicationContextModule);
        }
    }

    /**
     * The three volatile fields start as MemoizedSentinel placeholders. Each is replaced once by
     * the real object on first request, so every activity and view model under this scope reuses
     * the same instances.
     */
    private final class ActivityRetainedCImpl extends Jalsatra_HiltComponents.ActivityRetainedC {
        private volatile Object consumer = new MemoizedSentinel();
        private volatile Object lifecycle = new MemoizedSentinel();
        private volatile Object playlistWebSocket = new MemoizedSentinel();
        private final SocketModule socketModule;

        private final class ActivityCBuilder implements com.jalsatra.Jalsatra_HiltComponents.ActivityC.Builder {
            private Activity activity;

            private ActivityCBuilder() {
            }

            public ActivityCBuilder activity(Activity activity) {
                this.activity = Preconditions.checkNotNull(activity);
                return this;
            }

            /**
             * Throws IllegalStateException unless activity() was first called with a non-null
             * Activity.
             */
            public com.jalsatra.Jalsatra_HiltComponents.ActivityC build() {
                Preconditions.checkBuilderRequirement(this.activity, Activity.class);
                return new ActivityCImpl(this.activity);
            }
        }

        /**
         * The Activity argument is not kept. Everything this component hands out comes from its
         * enclosing retained component and the root.
         */
        private final class ActivityCImpl extends com.jalsatra.Jalsatra_HiltComponents.ActivityC {

            private final class FragmentCBuilder implements com.jalsatra.Jalsatra_HiltComponents.FragmentC.Builder {
                private Fragment fragment;

                private FragmentCBuilder() {
                }

                public FragmentCBuilder fragment(Fragment fragment) {
                    this.fragment = Preconditions.checkNotNull(fragment);
                    return this;
                }

                public com.jalsatra.Jalsatra_HiltComponents.FragmentC build() {
                    Preconditions.checkBuilderRequirement(this.fragment, Fragment.class);
                    return new FragmentCImpl(this.fragment);
                }
            }

            /**
             * Nested inside ActivityCImpl, so its view-model factory call reaches the activity's
             * and, through it, the root's Application.
             */
            private final class FragmentCImpl extends com.jalsatra.Jalsatra_HiltComponents.FragmentC {

                private final class ViewWithFragmentCBuilder implements com.jalsatra.Jalsatra_HiltComponents.ViewWithFragmentC.Builder {
                    private View view;

                    private ViewWithFragmentCBuilder() {
                    }

                    public ViewWithFragmentCBuilder view(View view) {
                        this.view = Preconditions.checkNotNull(view);
                        return this;
                    }

                    public com.jalsatra.Jalsatra_HiltComponents.ViewWithFragmentC build() {
                        Preconditions.checkBuilderRequirement(this.view, View.class);
                        return new ViewWithFragmentCImpl(this.view);
                    }
                }

                /**
                 * Holds nothing: the View is accepted and ignored, so this component offers no
                 * bindings of its own.
                 */
                private final class ViewWithFragmentCImpl extends com.jalsatra.Jalsatra_HiltComponents.ViewWithFragmentC {
                    private ViewWithFragmentCImpl(View view) {
                    }
                }

                private FragmentCImpl(Fragment fragment) {
                }

                /**
                 * Delegates to the activity, so a fragment's view models use the same key set and
                 * a ViewModelC under the same retained component. Each call still returns a new
                 * factory object.
                 */
                public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
                    return ActivityCImpl.this.getHiltInternalFactoryFactory();
                }

                public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
                    return new ViewWithFragmentCBuilder();
                }

                /**
                 * Leaves the fragment unchanged; no members are assigned here.
                 */
                public void injectPlaylistFragment(PlaylistFragment playlistFragment) {
                }
            }

            private final class ViewCBuilder implements com.jalsatra.Jalsatra_HiltComponents.ViewC.Builder {
                private View view;

                private ViewCBuilder() {
                }

                public ViewCBuilder view(View view) {
                    this.view = Preconditions.checkNotNull(view);
                    return this;
                }

                public com.jalsatra.Jalsatra_HiltComponents.ViewC build() {
                    Preconditions.checkBuilderRequirement(this.view, View.class);
                    return new ViewCImpl(this.view);
                }
            }

            /**
             * Like ViewWithFragmentCImpl, this takes a View and keeps nothing.
             */
            private final class ViewCImpl extends com.jalsatra.Jalsatra_HiltComponents.ViewC {
                private ViewCImpl(View view) {
                }
            }

            private ActivityCImpl(Activity activity) {
            }

            /**
             * Public entry point. The private helper does the work and also returns the activity.
             */
            public void injectMainActivity(MainActivity mainActivity) {
                injectMainActivity2(mainActivity);
            }

            public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
                // Combines the Application taken from applicationContextModule, the set of
                // view-model keys, and a new ViewModelCBuilder whose components resolve view
                // models through the enclosing retained component. A new InternalFactoryFactory is
                // built on every call.
                return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ApplicationContextModule_ProvideApplicationFactory.provideApplication(DaggerJalsatra_HiltComponents_SingletonC.this.applicationContextModule), getViewModelKeys(), new ViewModelCBuilder());
            }

            public Set<String> getViewModelKeys() {
                // The set holds exactly one key, so only PlaylistViewModel is registered for this
                // activity's view-model lookup.
                return Collections.singleton(PlaylistViewModel_HiltModules_KeyModule_ProvideFactory.provide());
            }

            public ViewModelComponentBuilder getViewModelComponentBuilder() {
                // Each call returns a new, empty builder that still needs savedStateHandle()
                // before build().
                return new ViewModelCBuilder();
            }

            public FragmentComponentBuilder fragmentComponentBuilder() {
                return new FragmentCBuilder();
            }

            public ViewComponentBuilder viewComponentBuilder() {
                return new ViewCBuilder();
            }

            private MainActivity injectMainActivity2(MainActivity mainActivity) {
                // Every MainActivity injected under the same retained component receives the same
                // PlaylistWebSocket instance.
                MainActivity_MembersInjector.injectPlaylistWebSocket(mainActivity, ActivityRetainedCImpl.this.playlistWebSocket());
                return mainActivity;
            }
        }

        private final class ViewModelCBuilder implements com.jalsatra.Jalsatra_HiltComponents.ViewModelC.Builder {
            private SavedStateHandle savedStateHandle;

            private ViewModelCBuilder() {
            }

            public ViewModelCBuilder savedStateHandle(SavedStateHandle savedStateHandle) {
                this.savedStateHandle = Preconditions.checkNotNull(savedStateHandle);
                return this;
            }

            public com.jalsatra.Jalsatra_HiltComponents.ViewModelC build() {
                // Throws IllegalStateException if savedStateHandle() was not called first. The
                // handle then goes to ViewModelCImpl, which does not keep it.
                Preconditions.checkBuilderRequirement(this.savedStateHandle, SavedStateHandle.class);
                return new ViewModelCImpl(this.savedStateHandle);
            }
        }

        private final class ViewModelCImpl extends com.jalsatra.Jalsatra_HiltComponents.ViewModelC {
            private volatile Provider<PlaylistViewModel> playlistViewModelProvider;

            /**
             * Filled on first call with a SwitchingProvider for id 0; later calls return the
             * stored provider.
             */
            private Provider<PlaylistViewModel> playlistViewModelProvider() {
                if (this.playlistViewModelProvider == null) {
                    this.playlistViewModelProvider = new SwitchingProvider<>(0);
                }
                return this.playlistViewModelProvider;
            }

            /**
             * Not cached: every call constructs a new PlaylistViewModel. All of them share the
             * retained scope's single PlaylistWebSocket.
             */
            private PlaylistViewModel playlistViewModel() {
                return new PlaylistViewModel(ActivityRetainedCImpl.this.playlistWebSocket());
            }

            private ViewModelCImpl(SavedStateHandle savedStateHandle) {
            }

            public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
                // The map has one entry. The raw Provider cast lets the PlaylistViewModel provider
                // stand in for Provider<ViewModel>, which the generic types alone would not
                // accept.
                return Collections.singletonMap("com.jalsatra.viewmodels.PlaylistViewModel", (Provider) playlistViewModelProvider());
            }

            /**
             * Dispatches on a fixed id instead of using one provider class per binding. Id 0 is
             * the only id given out, and get() calls playlistViewModel() each time, so each get()
             * yields a new view model.
             */
            private final class SwitchingProvider<T> implements Provider<T> {
                private final int id;

                SwitchingProvider(int id) {
                    this.id = id;
                }

                public T get() {
                    if (this.id == 0) {
                        return (T) ViewModelCImpl.this.playlistViewModel();
                    }
                    // Any other id is a number this switch does not handle; the AssertionError
                    // carries that id.
                    throw new AssertionError(this.id);
                }
            }
        }

        /**
         * The SocketModule comes from ActivityRetainedCBuilder and supplies the Consumer in
         * consumer().
         */
        private ActivityRetainedCImpl(SocketModule socketModule) {
            this.socketModule = socketModule;
        }

        /**
         * Uses double-checked lazy creation. The unlocked read skips the lock once the field holds
         * a real object; otherwise it locks on the sentinel itself and rechecks, so only one
         * thread calls provideConsumer(). If provideConsumer() re-entered this method and stored a
         * different instance meanwhile, reentrantCheck throws IllegalStateException.
         */
        private Consumer consumer() {
            Object instance;
            Object result = this.consumer;
            if (result instanceof MemoizedSentinel) {
                synchronized (result) {
                    instance = this.consumer;
                    if (instance instanceof MemoizedSentinel) {
                        instance = this.socketModule.provideConsumer();
                        this.consumer = DoubleCheck.reentrantCheck(this.consumer, instance);
                    }
                }
                // This is either the instance made here or the one another thread stored while
                // this one waited for the lock.
                result = instance;
            }
            return (Consumer) result;
        }

        private PlaylistWebSocket playlistWebSocket() {
            Object instance;
            Object result = this.playlistWebSocket;
            if (result instanceof MemoizedSentinel) {
                synchronized (result) {
                    instance = this.playlistWebSocket;
                    if (instance instanceof MemoizedSentinel) {
                        // Calls consumer() while holding this lock, so the first request for the
                        // socket also creates the Consumer.
                        instance = new PlaylistWebSocket(consumer());
                        this.playlistWebSocket = DoubleCheck.reentrantCheck(this.playlistWebSocket, instance);
                    }
                }
                result = instance;
            }
            return (PlaylistWebSocket) result;
        }

        public ActivityComponentBuilder activityComponentBuilder() {
            return new ActivityCBuilder();
        }

        /**
         * Follows the same memoizing pattern as consumer(). The result is typed Object and cast by
         * getActivityRetainedLifecycle().
         */
        private Object lifecycle() {
            Object instance;
            Object result = this.lifecycle;
            if (result instanceof MemoizedSentinel) {
                synchronized (result) {
                    instance = this.lifecycle;
                    if (instance instanceof MemoizedSentinel) {
                        instance = ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();
                        this.lifecycle = DoubleCheck.reentrantCheck(this.lifecycle, instance);
                    }
                }
                result = instance;
            }
            return result;
        }

        public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            return (ActivityRetainedLifecycle) lifecycle();
        }
    }

    private final class ServiceCBuilder implements com.jalsatra.Jalsatra_HiltComponents.ServiceC.Builder {
        private Service service;

        private ServiceCBuilder() {
        }

        public ServiceCBuilder service(Service service) {
            this.service = Preconditions.checkNotNull(service);
            return this;
        }

        /**
         * Throws IllegalStateException unless service() was called with a non-null Service.
         * ServiceCImpl does not keep the service.
         */
        public com.jalsatra.Jalsatra_HiltComponents.ServiceC build() {
            Preconditions.checkBuilderRequirement(this.service, Service.class);
            return new ServiceCImpl(this.service);
        }
    }

    private final class ServiceCImpl extends com.jalsatra.Jalsatra_HiltComponents.ServiceC {
        private ServiceCImpl(Service service) {
        }
    }

    /**
     * Starting point for creating the root. The caller must set applicationContextModule before
     * build().
     */
    public static Builder builder() {
        return new Builder();
    }

    private DaggerJalsatra_HiltComponents_SingletonC(ApplicationContextModule applicationContextModule) {
        this.applicationContextModule = applicationContextModule;
    }

    /**
     * Returns a new builder each time. Each build() from it starts an independent retained scope
     * with its own socket objects.
     */
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
        return new ActivityRetainedCBuilder();
    }

    public ServiceComponentBuilder serviceComponentBuilder() {
        return new ServiceCBuilder();
    }

    /**
     * Empty: the root sets no fields on the Application object.
     */
    public void injectJalsatra(Jalsatra jalsatra) {
    }
}
