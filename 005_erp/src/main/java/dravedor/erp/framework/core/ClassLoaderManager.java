/*
 * Declares how per-layer class loaders are built, looked up and torn down, and gives access to the
 * framework's own loader; several lookups are marked deprecated.
 */
package dravedor.erp.framework.core;

public interface ClassLoaderManager {
   void initializeLayerClassLoaders();

   @Deprecated
   LayerClassLoader getCurrentLayerClassLoader();

   LayerClassLoader getLayerClassLoader(String layerName);

   @Deprecated
   LayerAppClassLoader getSolutionClassLoader(String solutionName);

   @Deprecated
   LayerAppClassLoader getSolutionPluginClassLoader(String solutionPluginName);

   @Deprecated
   LayerAppClassLoader getSolutionExtensionClassLoader(String solutionName);

   ClassLoader getFrameworkClassLoader();

   void destroyLayerClassLoaders();
}
