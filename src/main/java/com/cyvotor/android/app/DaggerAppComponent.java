/*
 * Builds the application's dependency graph. A builder collects three coroutine dispatchers and
 * the Application, rejecting null in each setter, and build() will not continue until all four are
 * present. The resulting app component hands out an editor factory, and each create() call on that
 * factory produces a new editor component tied to the same app component.
 */
package com.cyvotor.android.app;

import android.app.Application;

import com.cyvotor.android.collage.EditorFragment;
import com.cyvotor.android.collage.editor.EditorComponent;

import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

public final class DaggerAppComponent {
  private DaggerAppComponent() {
  }

  /**
   * Returns a new builder on each call, so no two components share builder state.
   */
  public static AppComponent.Builder builder() {
    return new Builder();
  }

  private static final class Builder implements AppComponent.Builder {
    private CoroutineDispatcher setMainDispatcher;

    private CoroutineDispatcher setDefaultDispatcher;

    private CoroutineDispatcher setIoDispatcher;

    private Application setApplication;

    private Builder() {
    }

    @Override
    public Builder setMainDispatcher(CoroutineDispatcher mainDispatcher) {
      // checkNotNull throws right away on a null argument, so the error surfaces at the setter
      // rather than later in build().
      this.setMainDispatcher = Preconditions.checkNotNull(mainDispatcher);
      return this;
    }

    @Override
    public Builder setDefaultDispatcher(CoroutineDispatcher defaultDispatcher) {
      this.setDefaultDispatcher = Preconditions.checkNotNull(defaultDispatcher);
      return this;
    }

    @Override
    public Builder setIoDispatcher(CoroutineDispatcher ioDispatcher) {
      this.setIoDispatcher = Preconditions.checkNotNull(ioDispatcher);
      return this;
    }

    @Override
    public Builder setApplication(Application application) {
      this.setApplication = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public AppComponent build() {
      // Each check throws if its setter was never called and names the missing type, so all four
      // values must be supplied before the component is created.
      Preconditions.checkBuilderRequirement(setMainDispatcher, CoroutineDispatcher.class);
      Preconditions.checkBuilderRequirement(setDefaultDispatcher, CoroutineDispatcher.class);
      Preconditions.checkBuilderRequirement(setIoDispatcher, CoroutineDispatcher.class);
      Preconditions.checkBuilderRequirement(setApplication, Application.class);
      return new AppComponentImpl(setMainDispatcher, setDefaultDispatcher, setIoDispatcher, setApplication);
    }
  }

  private static final class EditorComponentFactory implements EditorComponent.Factory {
    private final AppComponentImpl appComponentImpl;

    private EditorComponentFactory(AppComponentImpl appComponentImpl) {
      this.appComponentImpl = appComponentImpl;
    }

    @Override
    public EditorComponent create() {
      return new EditorComponentImpl(appComponentImpl);
    }
  }

  private static final class AppComponentImpl implements AppComponent {
    /**
     * Self-reference that is passed to every factory this component creates, so they all point
     * back to this one instance.
     */
    private final AppComponentImpl appComponentImpl = this;

    private AppComponentImpl(CoroutineDispatcher mainDispatcher,
        CoroutineDispatcher defaultDispatcher, CoroutineDispatcher ioDispatcher,
        Application application) {
    }

    @Override
    public EditorComponent.Factory editorComponent() {
      // Creates a new factory object on each call, but every factory wraps this same app
      // component.
      return new EditorComponentFactory(appComponentImpl);
    }
  }

  private static final class EditorComponentImpl implements EditorComponent {
    private final EditorComponentImpl editorComponentImpl = this;

    private final AppComponentImpl appComponentImpl;

    /**
     * Keeps the parent component so this editor component is linked to the app component that
     * created it.
     */
    private EditorComponentImpl(AppComponentImpl appComponentImpl) {
      this.appComponentImpl = appComponentImpl;
    }

    @Override
    public void inject(EditorFragment editorFragment) {
    }
  }
}
