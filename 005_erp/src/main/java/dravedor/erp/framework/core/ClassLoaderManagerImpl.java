/*
 * Builds a chain of LayerClassLoader instances keyed by layer name and hands them out on request.
 * Initialization starts at the root layer from LayerDefinationManager, whose loader is built on
 * this class's own loader. It then climbs through each upper-layer name, building every loader on
 * the loader of the layer below. Lookups initialize the map lazily and may add "app", "plg" or
 * "ext" loaders on demand. Destroy drops the map, so the next lookup rebuilds it.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassLoaderManagerImpl implements ClassLoaderManager {
   private static Logger log = Logger.getLogger(ClassLoaderManager.class);

   /**
    * Starts as a ConcurrentHashMap, but initialization replaces it with a LinkedHashMap that keeps
    * loaders in build order, root first. Destroy sets it to null, which both initialize and lookup
    * treat like an empty map.
    */
   private Map<String, LayerClassLoader> layerClassLoaders = new ConcurrentHashMap<>();

   public void initializeLayerClassLoaders() {
      if (this.layerClassLoaders == null || this.layerClassLoaders.isEmpty()) {
         this.layerClassLoaders = new LinkedHashMap<>();
         LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
         LayerDefination rootLayerDefination = definationManager.getRootLayer();
         LayerClassLoader rootLayerClassLoader = new LayerClassLoader(rootLayerDefination.getLayerName(), this.getClass().getClassLoader());
         this.layerClassLoaders.put(rootLayerDefination.getLayerName(), rootLayerClassLoader);
         // When the root's upper layer is this sentinel name, the map ends up holding only the
         // root loader.
         if (!"Dravedor_ERP_No_More_Layer".equals(rootLayerDefination.getUpperLayer())) {
            LayerDefination currentLayerDefination = definationManager.getLayer(rootLayerDefination.getUpperLayer());

            // Walk up the layer chain, each loader delegating to the one of its lower layer
            while(currentLayerDefination != null) {
               // The lower layer's loader is read from the map, so it must have been put there on
               // an earlier step of this bottom-up walk.
               LayerClassLoader layerClassLoader = new LayerClassLoader(currentLayerDefination.getLayerName(), this.layerClassLoaders.get(currentLayerDefination.getLowerLayer()));
               this.layerClassLoaders.put(currentLayerDefination.getLayerName(), layerClassLoader);
               if ("Dravedor_ERP_No_More_Layer".equals(currentLayerDefination.getUpperLayer())) {
                  return;
               }

               // The walk also ends when getLayer returns null for the next name, and the chain
               // then stops at the last layer built.
               currentLayerDefination = definationManager.getLayer(currentLayerDefination.getUpperLayer());
            }

         }
      }
   }

   public LayerClassLoader getCurrentLayerClassLoader() {
      return ClassUtils.getCurrentLayerClassLoader();
   }

   /**
    * Synchronized, so lazy initialization and on-demand additions to the map happen under this
    * object's lock; the recursive call made for "ext" re-enters the same lock.
    */
   public synchronized LayerClassLoader getLayerClassLoader(String layerName) {
      if (this.layerClassLoaders == null || this.layerClassLoaders.isEmpty()) {
         this.initializeLayerClassLoaders();
      }

      LayerClassLoader layerClassLoader = this.layerClassLoaders.get(layerName);
      if (layerClassLoader == null) {
         try {
            LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
            String currentLayerName = definationManager.getCurrentLayer().getLayerName();
            // Each on-demand layer is built only while the current layer is one of those listed,
            // and it is then cached in the map for later calls. Example: asking for "ext" with
            // current layer "plg" first obtains "plg" through the recursive call, which builds it
            // on the map's "app" entry if it is absent. It then builds "ext" on that loader.
            if ("app".equals(layerName) && ("ent".equals(currentLayerName) || "app".equals(currentLayerName))) {
               LayerClassLoader entLayerClassLoader = this.layerClassLoaders.get("ent");
               layerClassLoader = new LayerClassLoader(layerName, entLayerClassLoader);
               this.layerClassLoaders.put("app", layerClassLoader);
            } else if ("plg".equals(layerName) && ("app".equals(currentLayerName) || "plg".equals(currentLayerName) || "ext".equals(currentLayerName))) {
               LayerClassLoader solutionLayerClassLoader = this.layerClassLoaders.get("app");
               layerClassLoader = new LayerClassLoader(layerName, solutionLayerClassLoader);
               this.layerClassLoaders.put("plg", layerClassLoader);
            } else if ("ext".equals(layerName) && ("app".equals(currentLayerName) || "plg".equals(currentLayerName) || "ext".equals(currentLayerName))) {
               LayerClassLoader solutionPluginLayerClassLoader = this.getLayerClassLoader("plg");
               layerClassLoader = new LayerClassLoader(layerName, solutionPluginLayerClassLoader);
               this.layerClassLoaders.put("ext", layerClassLoader);
            }
         } catch (Exception e) {
            log.warn(String.format("获取【%s】层类加载器错误", layerName), e);
         }
      }

      if (layerClassLoader == null) {
         throw new ERPException(ERPExceptionType.ERROR, String.format("在层链中未找到层【%s】对应的类加载器", layerName));
      } else {
         return layerClassLoader;
      }
   }

   public synchronized LayerAppClassLoader getSolutionClassLoader(String solutionName) {
      return ClassUtils.getSolutionClassLoader(solutionName);
   }

   public synchronized LayerAppClassLoader getSolutionPluginClassLoader(String solutionPluginName) {
      return ClassUtils.getSolutionPluginClassLoader(solutionPluginName);
   }

   public synchronized LayerAppClassLoader getSolutionExtensionClassLoader(String solutionName) {
      return ClassUtils.getSolutionExtensionClassLoader(solutionName);
   }

   public ClassLoader getFrameworkClassLoader() {
      return FrameworkManager.class.getClassLoader();
   }

   public void destroyLayerClassLoaders() {
      if (this.layerClassLoaders != null && !this.layerClassLoaders.isEmpty()) {
         this.layerClassLoaders.clear();
         this.layerClassLoaders = null;
      }

   }
}
