package itec.v.elec.engine;

import com.google.common.reflect.ClassPath;
import com.google.common.reflect.ClassPath.ClassInfo;
import com.google.common.reflect.Invokable;
import com.torriza.vei.gordon.DEngine.ModuleType;
import com.torriza.vei.permission.AccessLevel;
import com.torriza.vei.permission.AccessLevels;

import itec.denim.DataAccess;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An enumeration of all known electronic engines and associated resources.
 * Each constant's name matches the name of its data entity in the database.
 */
public enum Engines {
   i63BX
   , v83BX
   , i308( ModuleType.NCEC1 )
   , t444e( ModuleType.NCEC1 ) 
   , i313( ModuleType.NECM2, ModuleType.IDM2 )
   , i341( ModuleType.NECM2 )
   , v126( ModuleType.NECM2, ModuleType.IDM2 )
   , v128( ModuleType.NECM2, ModuleType.IDM2 )
   , v155( ModuleType.S4V6 )
   , v134( ModuleType.S3V8 )
   , v152( ModuleType.S8V8 )
   , i326( ModuleType.S4I6 )
   , i334( ModuleType.S4I60, ModuleType.DCU )
   , i766( ModuleType.EIM07, ModuleType.HICM, ModuleType.EDC7 )
   , i783( ModuleType.EDC17 )
   , i355( ModuleType.S4I60 ) 
   , b718( ModuleType.EDC17, ModuleType.ACM )
   , b716
   , i770( ModuleType.EDC17 )
   , ct764( ModuleType.EDC17 )
   , ct718( ModuleType.EDC17, ModuleType.ACM )
   , ct11( ModuleType.EDC17 )
   , ct15( ModuleType.EDC17 )
   , military13( ModuleType.EDC17 )
   , i1300EDI
   , i1600EDI
   , b764( ModuleType.EDC17 )
   , i367( ModuleType.S4I61, ModuleType.DCU )
   , i746
   , v179( ModuleType.S8V8 )
   , P418V50
   , P625V13
   , P800V24( ModuleType.P800 )
   , P800V32( ModuleType.P800 )
   , P1090V52( ModuleType.P1090 )
   , NP600E3( ModuleType.MF32 )
   , NP820E4( ModuleType.MF32 )
   , NP600E5( ModuleType.MF32 )
   , v136( AccessLevels.UNAVAILABLE )
   , i335( AccessLevels.UNAVAILABLE,
              ModuleType.ECMVW, ModuleType.IDM2 )
   , j1939SIM( AccessLevels.UNAVAILABLE )
   , j1708SIM( AccessLevels.UNAVAILABLE )
   ;
   
   /** This engine's access level. */
   private final AccessLevel accessLevel;
   /** This engine's primary module type. */
   private final ModuleType primaryModuleType;
   /** This engine's secondary module types, if any. */
   private final Collection< ModuleType > secondaryModuleTypes;
   
   /** Lazy-loaded reference to this engine's data entity. */
   private DEngine dataEngine;

   /** Registered implementation classes, by engine. */
   private static final Map< Engines, Class< ? extends SEngine > > implementations;
   
   static {
      // This map is accessed only while holding the Engines.class monitor.
      implementations = new HashMap< Engines, Class< ? extends SEngine > >();
   }
   
   private Engines() {
      // The null primary type resolves to the varargs constructor with no secondary types. Such
      // engines report a null primary type and an empty secondary collection.
      this( AccessLevels.LIMITED, null );
   }
   
   private Engines( ModuleType primaryModuleType,
                    ModuleType... secondaryModuleTypes) {
      this( AccessLevels.LIMITED, primaryModuleType, secondaryModuleTypes );
   }

   private Engines( AccessLevel accessLevel ) {
      this( accessLevel, null );
   }
   
   private Engines( AccessLevel accessLevel,
                    ModuleType primaryModuleType,
                    ModuleType... secondaryModuleTypes ) {
      // Arrays.asList is never given null here, so engines without secondary types get an empty
      // collection rather than null. The unmodifiable view keeps callers from altering a shared
      // enum constant.
      this.secondaryModuleTypes = Collections
            .unmodifiableCollection( Arrays
               .asList( secondaryModuleTypes ) );
      
      this.primaryModuleType = primaryModuleType;
      this.accessLevel = accessLevel;
   }

   /** @return This engine's access level. */
   public AccessLevel getAccessLevel() {
      return this.accessLevel;
   }
   
   /** @return This engine's primary module type, if any. */
   public ModuleType getPrimaryModuleType() {
      return this.primaryModuleType;
   }
   
   /** @return This engine's secondary module types, if any. */
   public Collection< ModuleType > getSecondaryModuleTypes() {
      return this.secondaryModuleTypes;
   }

   /**
    * @return The {@link SEngine} implementation used to represent this engine
    *            in the application.
    * @throws IllegalStateException If no implementation has been registered
    *            for this engine.
    */
   public Class< ? extends SEngine > getImplementation() {
      // This locks the same monitor as the static synchronized methods, so lookups never race with
      // registerImplementation.
      synchronized( Engines.class ) {
         if( !implementations.containsKey( this ) ) {
            throw new IllegalStateException( "No implementation has " +
                  "been registered for engine '" + name() + "'.");
         }
         
         return implementations.get( this );
      }
   }
   
   /**
    * Finds an engine with the specified data model entity.
    * @return The engine to which this DEngine maps, or null if no such
    *            mapping exists.
    */
   public static Engines find( final DEngine dEngine ) {
      // A null dEngine throws a NullPointerException here.
      return find( dEngine.getName() );
   }
   
   /**
    * Finds an engine with the specified engine name.
    * @return The engine with the specified name, or null if no such
    *            engine exists.
    */
   public static Engines find( final String engineName ) {
      // Matching is exact and case-sensitive against the constant names. Unlike valueOf, an
      // unknown or null name returns null instead of throwing.
      for( Engines e : Engines.values() ) {
         if( ( e.name().equals( engineName ) ) ) {
            return e;
         }
      }
      
      return null;
   }
   
   /**
    * Instantiates the appropriate {@link SEngine} object
    *    representing an engine of this type.
    * @return A new instance of the represented engine.
    * @throws Error if an error occurs while creating the new instance.
    */
   public SEngine newInstance() {
      try {
         final DEngine dEngine = getDataEngine();
         
         // getConstructor matches parameter types exactly, so the implementation needs a public
         // constructor declared with the runtime class of the data entity. A constructor that
         // takes only a supertype of that class is not found.
         return getImplementation().getConstructor( dEngine.getClass() )
                   .newInstance( dEngine );      
      }
      catch( Exception e ) {
         // Every failure is rethrown as an Error, including a missing registration, a missing
         // constructor and an exception thrown by the constructor itself.
         throw new Error( "Failed to create engine for '" + name() + "'.", e );
      }
   }
      
   /**
    * @return The data entity that represents this engine in the database.
    */
   public synchronized DEngine getDataEngine() {
      // The value is cached per constant under this constant's monitor. If the lookup yields null,
      // it is repeated on the next call.
      if( this.dataEngine == null ) {
         this.dataEngine = DEngine.find( 
               DataAccess.getInstance().getEntityManager(), name() );
      }
      
      return this.dataEngine;
   }
   
   /**
    * @return The description of this engine's data entity.
    */
   @Override
   public String toString() {
      // The first call queries the database through getDataEngine. Use name(), not toString(), for
      // anything that must match find().
      return getDataEngine().getDescription();
   }
   
   /**
    * Set an implementation to be used for the specified Engine.
    * @throws IllegalStateException If an implementation has already been
    *       registered for the specified engine.
    */
   public static synchronized void registerImplementation(
         final Engines engine, final Class< ? extends SEngine > implementation ) {
      // Each engine can be registered only once, and nothing ever removes an entry.
      if( implementations.containsKey( engine ) ) {
         throw new IllegalStateException( "An implementation already exists " +
                                          "for engine '" + engine.name() + "'." );
      }
      
      implementations.put( engine, implementation );
   }
   
   /**
    * Scan the classpath for methods annotated with
    *    {@link RegistersEngineImplementations} and invoke them.
    * @throws ScanClasspathForEnginesException
    */
   public static synchronized void 
   scanClasspathForAndRegisterEngineImplementations() 
         throws ScanClasspathForEnginesException {
      try {
         // Only top-level classes visible to the system class loader, in this package and its
         // subpackages, are scanned. Methods of nested classes are never examined.
         for( ClassInfo classInfo : ClassPath
               .       from( ClassLoader.getSystemClassLoader() )
               .       getTopLevelClassesRecursive( "itec.v.elec.engine" ) ) {
            for( Method method : classInfo.load().getDeclaredMethods() ) {
               final Invokable< ?, Object > invokable = Invokable.from( method );
               
               if( invokable
                     .   isAnnotationPresent( RegistersEngineImplementations.class ) ) {
                  if( !invokable.getParameters().isEmpty() ) {
                     throw new ScanClasspathForEnginesException( "Methods " +
                           "marked with the annotation " +
                           "@RegistersEngineImplementations must have " + 
                           "no arguments." );
                  }
                  
                  if( !invokable.isStatic() ) {
                     throw new ScanClasspathForEnginesException( "Methods " +
                           "marked with the annotation " +
                           "@RegistersEngineImplementations must be static." );
                  }

                  // The receiver is null because only static methods get this far. A second
                  // registration for the same engine, from another method or from a repeated scan,
                  // throws and stops the scan.
                  invokable.invoke( null );
               }
            }
         }
      }
      catch( Throwable t ) {
         // This also wraps the two validation exceptions thrown above, so they reach the caller as
         // the cause. Methods invoked before the failure keep their registrations.
         throw new ScanClasspathForEnginesException( "An error " +
               "occured while scanning the classpath and registering engine implementations.", t );
      }
   }
   
   /** An exception thrown when an error occurs while 
    *       scanning the classpath for and registering engine implementations. */
   public static class ScanClasspathForEnginesException extends Exception {
      static final long serialVersionUID = 1L;
      
      public ScanClasspathForEnginesException( final String message,
                                               final Throwable cause ) {
         super( message, cause );
      }
      
      public ScanClasspathForEnginesException( final String message ) {
         super( message );
      }
   }
   
   /**
    * Marks a static, no-argument method that registers engine implementations.
    * Such methods are invoked by
    *    {@link Engines#scanClasspathForAndRegisterEngineImplementations()}.
    */
   @Target( ElementType.METHOD )
   @Retention( RetentionPolicy.RUNTIME )
   public @interface RegistersEngineImplementations {}
}
