/*
 * Lazily created singleton that reads a metadata bundle, collects the initializer classes listed
 * there, and runs each one at most once. Dependencies are run depth first, before the initializer
 * that needs them. Each create() result is cached in components, so a class requested again,
 * directly or as a dependency, returns its cached value. During one discovery pass, a shared
 * initializing set holds the chain currently being built, which is how dependency cycles are
 * detected.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import com.renrarix.vpn.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AppInitializer {
   /**
    * Volatile so that the unlocked first check in getInstance never sees a partly built instance.
    */
   public static volatile AppInitializer instance;
   public static final Object lock = new Object();
   public final Context appContext;
   /**
    * Holds the classes found in metadata. It is never cleared, so a later discoverComponents call
    * walks them again, but their cached results prevent a second create().
    */
   public final HashSet pendingComponents;
   /**
    * Maps each initializer class to its create() result. An entry is added only after create()
    * returns.
    */
   public final HashMap components;

   public AppInitializer(Context context) {
      super();
      this.appContext = context.getApplicationContext();
      this.pendingComponents = new HashSet();
      this.components = new HashMap();
   }

   public static AppInitializer getInstance(Context context) {
      if(instance == null) {
         synchronized(lock) {
            // Second check inside the lock, so two threads that both saw null create only one
            // instance.
            if(instance == null) {
               AppInitializer.instance = new AppInitializer(context);
            }
         }
      }

      return instance;
   }

   public final void discoverComponents(Bundle metadata) {
      String androidStartup = this.appContext.getString(R.string.androidx_startup);
      // With null metadata the method does nothing, although the marker string has already been
      // read.
      if(metadata != null) {
         try {
            HashSet initializing = new HashSet();

            // Metadata entries whose value is the startup marker name initializer classes
            for(String className : metadata.keySet()) {
               if(androidStartup.equals(metadata.getString(className, null))) {
                  // An unknown class name ends the pass with a StartupException at the catch
                  // below. Classes that do not implement Initializer are skipped without error.
                  Class clazz = Class.forName(className);
                  if(Initializer.class.isAssignableFrom(clazz)) {
                     this.pendingComponents.add(clazz);
                  }
               }
            }

            for(Class component : (HashSet<Class>)this.pendingComponents) {
               this.initializeComponent(component, initializing);
            }
         } catch (ClassNotFoundException exception) {
            throw new StartupException(exception);
         }
      }
   }

   public final Object initializeComponent(Class component, HashSet initializing) {
      boolean traceEnabled = androidx.tracing.Trace.isEnabled();

      try {
         if(traceEnabled) {
            Trace.beginSection(component.getSimpleName());
         }

         // For example, if A depends on B and B depends on A, A and B are both added, then B's
         // dependency A is found here. The IllegalStateException is wrapped into a
         // StartupException by A's catch below.
         if(initializing.contains(component)) {
            throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", component.getName()));
         }

         HashMap initialized = this.components;
         Object result;
         if(!initialized.containsKey(component)) {
            initializing.add(component);

            try {
               // Needs a no-argument constructor. Any failure here, in dependencies() or in
               // create() becomes a StartupException.
               Initializer initializer = (Initializer)component.getDeclaredConstructor().newInstance();
               List dependencies = initializer.dependencies();
               if(!dependencies.isEmpty()) {
                  for(Class dependency : (List<Class>)dependencies) {
                     if(!initialized.containsKey(dependency)) {
                        this.initializeComponent(dependency, initializing);
                     }
                  }
               }

               result = initializer.create(this.appContext);
               // A class leaves the chain only after create() succeeds; on failure it stays in the
               // set.
               initializing.remove(component);
               initialized.put(component, result);
            } catch (Throwable error) {
               throw new StartupException(error);
            }
         } else {
            result = initialized.get(component);
         }

         return result;
      } finally {
         Trace.endSection();
      }
   }
}
