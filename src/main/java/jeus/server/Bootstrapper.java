/*
 * Builds a class path for a server or client JVM, wraps it in a RootClassLoader and runs a named
 * main class through that loader. The entry methods first turn -D and -properties= arguments into
 * system properties, then initClassloader collects URLs in a fixed order: prepend paths, jext
 * jars, jeus.jar, tools.jar, the remaining system-library jars, the application tree, third-party
 * and datasource jars, then configured server paths. For the JEUS_NODE category it also parses
 * META-INF/patch-contents.txt from each jext jar into static maps. The print methods read that
 * static state, so they show nothing until initClassloader has run for JEUS_NODE.
 */
package jeus.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import jeus.util.JeusBootstrapProperties;
import jeus.util.JeusBootstrapPropertyValues;

public class Bootstrapper
{
  
  private static final String fs = File.separator;
  protected static final String clsp = File.pathSeparator;

  private static final String SET_PROPERTY_PREFIX = "-D";
  private static final String SET_PROPERTY_FILE_PREFIX = "-properties=";

  /**
   * Bare file names skipped when SYSTEM_LIB is scanned. This set is shared and grows at runtime:
   * addJextJarFileInSystemLib adds jext.jar before the scan.
   */
  private static final Set EXCLUDE_SET = new HashSet();

  /**
   * When JEUS_HOME is null, string concatenation puts the text null at the start of every library
   * path below, so code that touches the library directories checks JEUS_HOME first.
   */
  private static final String JEUS_HOME = JeusBootstrapProperties.JEUS_HOME;
  private static final String LIB_HOME = JEUS_HOME + fs + "lib";

  private static final String SYSTEM_LIB = LIB_HOME + fs + "system";
  private static final String THIRDPARTY_LIB = LIB_HOME + fs + "thirdparty";
  private static final String DATASOURCE_LIB = LIB_HOME + fs + "datasource";
  private static final String APPLICATION_LIB = LIB_HOME + fs + "application";
  private static final String JEXT_LIB = LIB_HOME + fs + "jext";

  /**
   * Absolute paths of existing prepend entries, filled only for JEUS_NODE and read by
   * printPrependClasspath.
   */
  private static List<String> prependClasspathList = new ArrayList<String>();
  
  /**
   * Patch jar name to its parsed description (header key to values). A null description means the
   * jar has no patch-contents.txt. Iteration follows PatchNameComparator.
   */
  private static TreeMap<String, HashMap<String, ArrayList<String>>> patchNameAndContentsMap = new TreeMap<String, HashMap<String, ArrayList<String>>>(new PatchNameComparator());
  /**
   * Class file name to the patches that list it, in patch-map order. Any list longer than one
   * produces an overlap warning.
   */
  private static TreeMap<String, ArrayList<String>> classFileNameAndPatchNamesMap = new TreeMap<String, ArrayList<String>>();
  /**
   * Becomes true once any jext jar lacks a description, and is never reset.
   */
  private static boolean noPatchContents = false;
  
  static
  {
    // jeus.jar 를 항상 가장 먼저 클래스 패스에 넣기 위해,
    // 제외되어야 한다.
    EXCLUDE_SET.add("jeus.jar");

    EXCLUDE_SET.add("extension.jar");
    
    // The usage text launches from bootstrap.jar, so it is kept out of the root loader's URL list.
    EXCLUDE_SET.add("bootstrap.jar");
  }

  /**
   * A URLClassLoader searches its URLs in list order, so each earlier group below shadows the
   * later ones. Entries from path lists go through addUrl, which drops paths that do not exist.
   * jeus.jar, tools.jar and the application directory are added without that check.
   */
  protected static RootClassLoader initClassloader(String nodeCategory) throws Exception
  {
    ArrayList urls = new ArrayList();
    
    // Keeps the raw prepend strings apart from urls so that buildPrependClasspathList can report
    // them.
    ArrayList<String> prependClasspath = new ArrayList<String>();
    
    // Only jext jars go here, because they are the only jars scanned for patch descriptions.
    ArrayList jextUrls = new ArrayList();
    
    // The environment prepend path goes ahead of the property prepend path, and both go ahead of
    // everything else.
    String path = JeusBootstrapProperties.ENV_PREPEND_CLASSPATH;
    if (path != null)
    {
      addClassPath(path, urls);
      prependClasspath.add(path);
    }
    
    path = JeusBootstrapProperties.PREPEND_CLASSPATH;
    if (path != null)
    {
      addClassPath(path, urls);
      prependClasspath.add(path);
    }
    
    if (nodeCategory.equals("JEUS_NODE"))
    {
      buildPrependClasspathList(prependClasspath);
    }
    
    // Jars from lib/jext go first, then lib/system/jext.jar. Both sit ahead of jeus.jar.
    addJextJarFilesInJextLib(urls, jextUrls);
    // This must run before addJarFilesInDirectory scans SYSTEM_LIB. It puts jext.jar into
    // EXCLUDE_SET; without that, jext.jar would appear twice and also land after jeus.jar.
    addJextJarFileInSystemLib(urls, jextUrls);
    
    if (nodeCategory.equals("JEUS_NODE"))
    {
      // The patch map must be built first, because the class-to-patch map is derived from it.
      buildPatchNameAndContentsMap(jextUrls);
      buildClassFileNameAndPatchNamesMap();
    }

    if (JEUS_HOME != null)
    {
      urls.add(JeusBootstrapPropertyValues
          .makeUrlFromPath(SYSTEM_LIB + fs + "jeus.jar"));

      urls.add(JeusBootstrapPropertyValues
          .makeUrlFromPath(JeusBootstrapProperties.JDK_HOME + fs + "lib" + fs
              + "tools.jar"));

      addJarFilesInDirectory(SYSTEM_LIB, urls, EXCLUDE_SET);

      // A trailing slash makes URLClassLoader treat the URL as a directory of loose class files.
      urls.add(JeusBootstrapPropertyValues
          .makeUrlFromPath(APPLICATION_LIB + "/"));
      
      // Recursively adds every jar and zip file below the application directory, after the
      // directory itself.
      File f = new File(APPLICATION_LIB);
      if(f.exists()) {
    	  makeClassPath(f, urls);
      }
      addJarFilesInDirectory(THIRDPARTY_LIB, urls, null);

      addJarFilesInDirectory(DATASOURCE_LIB, urls, null);
    }

    path = JeusBootstrapProperties.SERVER_CLASSPATH;
    if (path != null)
    {
      addClassPath(path, urls);
    }

    // Properties enumerates its names in no defined order, so several jeus.server.classpath.*
    // entries have no fixed order among themselves.
    Properties p = System.getProperties();
    String prefix = "jeus.server.classpath.";

    for (Enumeration e = p.propertyNames(); e
        .hasMoreElements();)
    {
      String name = (String) e.nextElement();
      if (name.startsWith(prefix))
      {
        addClassPath(System.getProperty(name), urls);
      }
    }

    // Each directory in this list contributes its own jar and zip files, without recursion.
    path = JeusBootstrapProperties.SERVER_LIB_PATH;
    if (path != null)
    {
      addLibPath(path, urls);
    }
    

    URL[] srcURL = new URL[urls.size()];
    srcURL = (URL[]) urls.toArray(srcURL);
    
    if (jeus.util.JeusBootstrapProperties.PRINT_CLASSPATH)
    {
      for (int i = 0; i < srcURL.length; i++)
      {
        URL url = srcURL[i];
        System.out.println("jeus classpath : " + url);
      }
    }
    

    // The parent is the loader that loaded JeusBootstrapper.
    return new RootClassLoader(srcURL, JeusBootstrapper.class
        .getClassLoader());
  }
  
  /**
   * Prints only after initClassloader ran with JEUS_NODE and at least one prepend entry existed on
   * disk.
   */
  public static void printPrependClasspath()
  {
    if (!prependClasspathList.isEmpty())
    {
      System.out.println("=================== PREPEND CLASSPATH ===================");
      
      for (String prependClassPath : prependClasspathList)
      {
        System.out.println(prependClassPath);
      }
      
      System.out.println("=========================================================");
    }
  }
  
  /**
   * Splits each prepend string on the path separator and keeps each non-empty piece that exists
   * once it has been resolved. For example, with a colon separator, a.jar::/x/b.jar checks
   * SYSTEM_LIB/a.jar, skips the empty piece, and checks /x/b.jar.
   */
  private static void buildPrependClasspathList(List<String> prependClasspaths)
  {
    if (prependClasspaths.size() != 0)
    {
      for (String classpaths : prependClasspaths)
      {
        // Each pass cuts off the piece before the first separator and searches the remaining text
        // again from its start.
        for (int separatorIndex = classpaths.indexOf(clsp); separatorIndex != -1; separatorIndex = classpaths.indexOf(clsp))
        {
          String classpath = classpaths.substring(0, separatorIndex);
          if (!classpath.equals(""))
          {
            String absolutePath = getAbsolutePath(classpath);
            File file = new File(absolutePath);
            if (file.exists())
            {
              prependClasspathList.add(absolutePath);              
            }
          }
          
          classpaths = classpaths.substring(separatorIndex + 1);
        }
        
        // Handles the text after the last separator, or the whole string when it has no separator.
        String classpath = classpaths;
        if (!classpath.equals(""))
        {
          String absolutePath = getAbsolutePath(classpath);
          File file = new File(absolutePath);
          if (file.exists())
          {
            prependClasspathList.add(absolutePath);              
          }
        }
      }
    }
  }
  
  /**
   * Relative paths resolve against SYSTEM_LIB when JEUS_HOME is set, and otherwise against the
   * current directory. For example, foo.jar becomes JEUS_HOME/lib/system/foo.jar. addUrl applies
   * the same rule.
   */
  private static String getAbsolutePath(String path)
  {
    File file = new File(path);
    if (file.isAbsolute())
    {
      return path;
    }
    else
    {
      if (JEUS_HOME != null)
      {
        return SYSTEM_LIB + fs + path;
      }
      else
      {
        return JeusBootstrapPropertyValues.CURRENT_DIRECTORY + fs + path;
      }
    }
  }
  
  /**
   * Adds jext.jar to both lists only when it exists, and excludes it from the later SYSTEM_LIB
   * scan.
   */
  private static void addJextJarFileInSystemLib(ArrayList urls, ArrayList jextUrls) throws MalformedURLException
  {
    if (JEUS_HOME != null)
    {
      String jextJar = SYSTEM_LIB + fs + "jext.jar";
      File systemLibDir = new File(SYSTEM_LIB);
      if (systemLibDir.exists())
      {
        File jextJarFile = new File(jextJar);
        if (jextJarFile.exists())
        {
          urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(jextJar));
          EXCLUDE_SET.add("jext.jar");
          jextUrls.add(JeusBootstrapPropertyValues.makeUrlFromPath(jextJar));
        }
      }
    }
  }
  
  /**
   * Sorts names ascending and then reverses them, so they go on the class path in descending text
   * order. For example, jext1.jar, jext10.jar and jext2.jar come out as jext2.jar, jext10.jar,
   * jext1.jar.
   */
  private static void addJextJarFilesInJextLib(ArrayList urls, ArrayList jextUrls) throws MalformedURLException
  {
    if (JEUS_HOME != null)
    {
      File jextLibDir = new File(JEXT_LIB);
      if (jextLibDir.exists())
      {
        String[] files = jextLibDir.list(new JextJarFilenameFilter());
        Arrays.sort(files);
        List filesList = Arrays.asList(files);
        Collections.reverse(filesList);
        files = (String[]) filesList.toArray(new String[0]);
        
        for (String file : files)
        {
          urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(JEXT_LIB + fs + file));
          jextUrls.add(JeusBootstrapPropertyValues.makeUrlFromPath(JEXT_LIB + fs + file));
        }
      }
    }
  }
  
  /**
   * Accepts only regular files whose names start with jext and end with .jar. The comparison is
   * case-sensitive.
   */
  private static class JextJarFilenameFilter implements FilenameFilter
  {
    public boolean accept(File dir, String name)
    {
      if (dir != null && name != null && name.startsWith("jext") && name.endsWith(".jar") && new File(dir, name).isFile())
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }
  
  /**
   * Prints each patch in comparator order with its Content lines. Invalid Description Format means
   * a description exists but has no Content key. No Description means the jar had no
   * patch-contents.txt.
   */
  public static void printPatchInfo()
  {
    if (!patchNameAndContentsMap.isEmpty())
    {
      System.out.println("=================== PATCH INFORMATION ===================");
      System.out.println("PATCHES : ");
      
      for (String patchName : patchNameAndContentsMap.keySet())
      {
        System.out.println(patchName);
        
        HashMap<String, ArrayList<String>> Contents = patchNameAndContentsMap.get(patchName);
        if (Contents != null)
        {
          if(Contents.get(PatchContentsRelated.CONTENT) != null)
          {
            for (String content : Contents.get(PatchContentsRelated.CONTENT))
            {
            	System.out.println("   - " + content);
            }
          }
          else
          {
        	System.out.println("   - Invalid Description Format");
          }
        }
        else
        {
          System.out.println("   - No Description");
        }
      }

      warnOverlappingClasses();
      
      System.out.println("=========================================================");
    }
  }
  
  /**
   * Reads each jar's description, joining its lines with no separator, and then extracts each
   * key's value. A value runs from the first occurrence of the key up to the next key occurrence
   * after it, skipping past a colon when one comes before that next key. A jar that throws is
   * reported and left out of the map. It is not recorded as lacking a description.
   */
  private static void buildPatchNameAndContentsMap(List<URL> urls)
  {
    JarFile patchFile = null;
    InputStream patchContentsStream;
    BufferedReader patchContentsReader = null;
    ZipEntry patchContentsFile;
    
    String buffer;
    StringBuffer patchContents = new StringBuffer();
    String patchContentsString;
    
    String key;
    int currentKeyIndex;
    int nextKeyIndex;
    int colonIndex;
    HashMap<String, ArrayList<String>> patchContentsKeyAndValueMap;
    ArrayList<String> values;
    String value;
    
    for (URL url : urls)
    {
      try
      {    
        patchFile = new JarFile(new File(url.getPath()));
        
        patchContentsFile = patchFile.getEntry(PatchContentsRelated.PATCH_CONTENTS_PATH);
        if (patchContentsFile == null)
        {
          // A jar without patch-contents.txt is recorded without a description.
          patchNameAndContentsMap.put(simplifyPatchName(patchFile.getName()), null);
          noPatchContents = true;
        }
        else
        {
          patchContentsStream = patchFile.getInputStream(patchContentsFile);
          patchContentsReader = new BufferedReader(new InputStreamReader(patchContentsStream));
  
          // Line breaks are dropped here, so text on consecutive lines is joined directly.
          while ((buffer = patchContentsReader.readLine()) != null)
          {
            patchContents.append(buffer);
          }
        
          patchContentsString = patchContents.toString();

          patchContentsKeyAndValueMap = new HashMap<String, ArrayList<String>>();
          for (int i = 0; i < PatchContentsRelated.KEYS.length; i++)
          {
            key = PatchContentsRelated.KEYS[i];
            values = new ArrayList<String>();

            currentKeyIndex = patchContentsString.indexOf(PatchContentsRelated.KEYS[i]);
            if (currentKeyIndex == -1)
            {
              // A missing key maps to null, which printPatchInfo and
              // buildClassFileNameAndPatchNamesMap both check for.
              patchContentsKeyAndValueMap.put(key, null);
            }
            else
            {
              colonIndex = patchContentsString.indexOf(PatchContentsRelated.COLON_SEPARATOR, currentKeyIndex);
  
              nextKeyIndex = calculateNextKeyIndex(patchContentsString, currentKeyIndex);
            
              // Without a colon before the next key, the value starts right after the key text.
              if (colonIndex == -1)
              {
                value = patchContentsString.substring(currentKeyIndex + key.length(), nextKeyIndex).trim();
              }
              else
              {
                if (colonIndex < nextKeyIndex)
                {
                  value = patchContentsString.substring(colonIndex + 1, nextKeyIndex).trim();
                }
                else
                {
                  value = patchContentsString.substring(currentKeyIndex + key.length(), nextKeyIndex).trim();
                }
              }
  
              // Index 7 is FILES. Because lines are joined, the names are split after each .class.
              // For example, a/A.classb/B.class yields a/A.class and b/B.class. Text after the
              // last .class is dropped, and these pieces are not trimmed.
              if (i == 7)
              {
                int begin = 0;
                int extension = value.indexOf(PatchContentsRelated.DOT_CLASS_SEPARATOR);
                int end;
  
                while (extension != -1)
                {
                  end = extension + PatchContentsRelated.DOT_CLASS_SEPARATOR.length() ;
                  values.add(value.substring(begin, end));
                  begin = end;
                  extension = value.indexOf(PatchContentsRelated.DOT_CLASS_SEPARATOR, begin);
                }
              }
              else if (i >= 0 && i <= 4)
              {
                values.add(value);
              }
              else
              {
                int begin = value.indexOf(PatchContentsRelated.SHARP_SEPARATOR);
  
                if (begin == -1)
                {
                  values.add(value);
                }
                else
                {
                  if(!value.substring(0, begin).equals(""))
                  {
                    values.add(value.substring(0, begin));
                  }
  
                  int end = value.indexOf(PatchContentsRelated.SHARP_SEPARATOR, begin + 1);
  
                  while (begin != -1 && end != -1)
                  {
                    values.add(value.substring(begin, end).replaceFirst(PatchContentsRelated.SHARP_SEPARATOR, "").trim());
                    begin = end;
                    end = value.indexOf(PatchContentsRelated.SHARP_SEPARATOR, begin + 1);
                  }
  
                  // Adds the piece after the last #, which the loop never reaches.
                  values.add(value.substring(begin).replaceFirst(PatchContentsRelated.SHARP_SEPARATOR, "").trim());
                }
              }
  
              patchContentsKeyAndValueMap.put(key, values);
            }
          }
  
          patchNameAndContentsMap.put(simplifyPatchName(patchFile.getName()), patchContentsKeyAndValueMap);
        }
      }
      catch (IOException e)
      {
        System.out
            .println("IOException occured while composing patch info of "
                + url.getPath());
      }
      catch (Throwable t)
      {
        System.out.println("Error occured while composing patch info of "
            + url.getPath());
      }
      finally
      {
        // The buffer is shared across jars, so it must be cleared or the next jar's text would be
        // appended to this one.
        patchContents.delete(0, patchContents.length());
        try
        {
          if (patchContentsReader != null) patchContentsReader.close();
          if (patchFile != null) patchFile.close();
        }
        catch (IOException e1)
        {
          System.out.println("IOException occured while composing patch info of " + url.getPath());
        }
      }
    }
  }
  
  /**
   * Returns the smallest index at or after currentKeyIndex where any other key occurs, or the
   * length of the text when none does. For example, in # Target: A# Fixed: B, the search from 0
   * finds # Fixed at 11. The colon is at 8, so the value is the text from 9 to 11 trimmed, which
   * is A.
   */
  private static int calculateNextKeyIndex(String patchContentsString, int currentKeyIndex)
  {
    int nextKeyIndex = patchContentsString.length();
    int keyIndex;
    for (int i = 0; i < PatchContentsRelated.KEYS.length; i++)
    {
      keyIndex = patchContentsString.indexOf(PatchContentsRelated.KEYS[i], currentKeyIndex);
      // Skips only the key being read, which is the one found at currentKeyIndex itself.
      if (keyIndex != currentKeyIndex)
      {
        if (keyIndex != -1)
        {
          if (nextKeyIndex > keyIndex)
          {
            nextKeyIndex = keyIndex;
          }
        }
      }
    }
    
    return nextKeyIndex;
  }
  
  /**
   * Strips LIB_HOME plus a separator. For example, JEUS_HOME/lib/jext/jext2.jar becomes
   * jext/jext2.jar, and JEUS_HOME/lib/system/jext.jar becomes system/jext.jar.
   */
  private static String simplifyPatchName(String patchName)
  {
    if (patchName.startsWith(LIB_HOME + fs))
    {
      return patchName.substring((LIB_HOME + fs).length());
    }
    else
    {
      return patchName;
    }
  }
  
  /**
   * Walks patches in comparator order and appends each patch to the list of every class it lists
   * under Files. Patches with no description or no Files key add nothing.
   */
  private static void buildClassFileNameAndPatchNamesMap()
  {
    HashMap<String, ArrayList<String>> Contents;
    
    ArrayList<String> classFileNames;
    
    ArrayList<String> patchNames;
    
    for (String patchName : patchNameAndContentsMap.keySet())
    {
      Contents = patchNameAndContentsMap.get(patchName);
      if (Contents != null)
      {
        if (!Contents.isEmpty())
        {
          classFileNames = Contents.get(PatchContentsRelated.FILES);
          if (classFileNames == null)
          {
            continue;
          }
          for (String classFileName : classFileNames)
          {
            if (!classFileNameAndPatchNamesMap.containsKey(classFileName))
            {
              patchNames = new ArrayList<String>();
              patchNames.add(patchName);
              classFileNameAndPatchNamesMap.put(classFileName, patchNames);
            }
            else
            {
              classFileNameAndPatchNamesMap.get(classFileName).add(patchName);
            }
          }
        }
      }
    }
  }

  /**
   * Prints the WARNINGS header at most once for overlaps, then lists each class that more than one
   * patch contains.
   */
  private static void warnOverlappingClasses()
  {
    boolean exist = false;
    
    ArrayList<String> patchNames;
    // print all patches with the same class
    if (!classFileNameAndPatchNamesMap.isEmpty())
    {
      for (String classFileName : classFileNameAndPatchNamesMap.keySet())
      {
        patchNames = classFileNameAndPatchNamesMap.get(classFileName);
        if (patchNames.size() > 1)
        {
          if (!exist)
          {
            System.out.println("WARNINGS : ");
            exist = true;
          }
          System.out.println(classFileName + " overlapped, check following files :");
          for (int i = 0; i < patchNames.size(); i++)
          {
            // Undescribed patches are missing from these lists, so the first listed patch is
            // marked as loaded only when every jext jar had a description.
            if (i == 0 && !noPatchContents)
            {
              System.out.println("   - " + patchNames.get(i) + "(loaded)");
            }
            else
            {
              System.out.println("   - " + patchNames.get(i));
            }
          }
        }
      }
      
      // This note is printed only when at least one class was listed by some patch.
      if (noPatchContents)
      {
        if (!exist)
        {
          System.out.println("WARNINGS : ");
        }
        System.out.println("For patches with no description, overlapping classes not checked");
      }
    }
  }

  /**
   * Adds the jar and zip files directly inside dir, skipping names in excludeSet. The extension is
   * the text after the last dot, compared case-sensitively, so a.tar.zip is added but lib.JAR is
   * not. A missing dir adds nothing.
   */
  private static void addJarFilesInDirectory(String dir, ArrayList urls, Set excludeSet)
      throws MalformedURLException
  {
    File f = new File(dir);
    if (f.exists())
    {
        // add all jar/zip files.
        String[] files = f.list();
        for (int i = 0; i < files.length; i++)
        {
          if (excludeSet != null && excludeSet.contains(files[i]))
            continue;
          
          // only add .jar or .zip files
          if (files[i].lastIndexOf('.') == -1)
            continue;
  
          if (!(files[i].substring(files[i].lastIndexOf('.') + 1)
                  .equals("jar"))
                  && !(files[i].substring(files[i].lastIndexOf('.') + 1)
                          .equals("zip")))
            continue;
  
          urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(dir + fs
              + files[i]));
        }
    }
  }

  /**
   * Splits the path list on the path separator and passes each piece to addUrl. A trailing
   * separator ends the loop, so a.jar followed by the separator adds only a.jar.
   */
  private static void addClassPath(String path, ArrayList urls)
      throws MalformedURLException
  {
    while (true)
    {
      int idx = path.indexOf(clsp);
      if (idx == -1)
      {
        File file = new File(path);
        addUrl(file, urls, path);
        return;
      }
      else
      {
        String url = path.substring(0, idx);
        File file = new File(url);
        addUrl(file, urls, url);
        if (idx + 1 == path.length())
          break;
        path = path.substring(idx + 1);
      }
    }
  }

  /**
   * Uses the same splitting as addClassPath, but each piece names a directory whose jar and zip
   * files are added.
   */
  private static void addLibPath(String path, ArrayList urls)  
      throws MalformedURLException
  {
    while (true)
    {
      int idx = path.indexOf(clsp);
      if (idx == -1)
      {
        addJarFilesInDirectory(path, urls, null);
        return;
      }
      else
      {
        String url = path.substring(0, idx);
        addJarFilesInDirectory(url, urls, null);
        if (idx + 1 == path.length())
          break;
        path = path.substring(idx + 1);
      }
    }
  }

  /**
   * Resolves relative paths the same way getAbsolutePath does and adds only entries that exist.
   * Directories get a trailing slash so that URLClassLoader reads them as class directories.
   */
  private static void addUrl(File file, ArrayList urls, String path) 
      throws MalformedURLException
  {
    String url;
    if (file.isAbsolute())
    {
      url = path;
    }
    else
    {
      if (JEUS_HOME != null)
      {
        url = SYSTEM_LIB + fs + path;
      }
      else
      {
        url = JeusBootstrapPropertyValues.CURRENT_DIRECTORY + fs + path;
      }

      file = new File(url);
    }
    if (file.exists())
    {
      if (file.isDirectory())
      {
        url += "/";
      }
      urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(url));
    }

  }

  /**
   * Depth-first walk that adds jar and zip files by absolute path. A subdirectory's contents are
   * added at the point where it appears in the listing.
   */
  private static void makeClassPath(File f, ArrayList urls) throws Exception
  {

    File[] files = f.listFiles();
    
    for (int i = 0; i < files.length; i++)
    {
      if(files[i].isFile()) {
    	  if (files[i].getName().lastIndexOf('.') == -1) continue;
          if (!(files[i].getName().substring(
                  files[i].getName().lastIndexOf('.') + 1).equals("jar"))
                  && !(files[i].getName().substring(
                          files[i].getName().lastIndexOf('.') + 1).equals("zip")))
            continue;
          
          urls.add(JeusBootstrapPropertyValues
                    .makeUrlFromPath(files[i].getAbsolutePath()));
      } else if(files[i].isDirectory()){
    	  makeClassPath(files[i], urls);
      }
    }
  }

  /**
   * Names the thread after the main class. When a category is given, it sets category, JVM id and
   * build version fields on classes loaded through the root loader. It then invokes the static
   * main of className with args.
   */
  protected static void callMainMethod(URLClassLoader bootstrapLoader, String category, String className, String[] args) throws Exception
  {
    Thread.currentThread().setName(className);
    if(category != null)
    {
      Class propertyValueClass = ((RootClassLoader)bootstrapLoader).loadClassFromSuper("jeus.util.properties.JeusPropertyValues", false);
      int categoryInt;
      String jvmID = "";
    	Thread thread = Thread.currentThread();
    	ClassLoader loader = thread.getContextClassLoader();
      if(propertyValueClass != null)
      {
        Field field = propertyValueClass.getField("JEUS_CATEGORY");
        // category is used as the name of a static int field on JeusPropertyValues, and that
        // field's value becomes JEUS_CATEGORY.
        categoryInt = propertyValueClass.getField(category).getInt(null);
        field.setInt(null, categoryInt);
        // The context loader is the root loader only while these fields are set, and it is
        // restored afterwards.
        thread.setContextClassLoader(bootstrapLoader);
        if (categoryInt == 1) {
          Class virtualDNSClass = ((RootClassLoader)bootstrapLoader).loadClassFromSuper("jeus.util.VirtualDNS", false);
          jvmID = (String) virtualDNSClass.getField("LOCAL_VIRTUALNAME").get(null);
        } else if(categoryInt == 2) {
          // Takes the text after the last underscore of the first argument. For example, node_s1
          // gives s1, and an argument with no underscore gives the whole string, because -1 + 1 is
          // 0.
          jvmID = args[0].substring(args[0].lastIndexOf('_')+1);
        }
        else {
          jvmID = "client";
        }
      }
      else
      {
    	  jvmID = "client";
      }
      Class loggerClass = ((RootClassLoader)bootstrapLoader).loadClassFromSuper("jeus.util.logging.JeusLogRecord", false);
      if(loggerClass !=null){
          Field field = loggerClass.getField("JVM_ID");
          field.set(null, jvmID);
      }
      	
      Class JeusVersionClass = ((RootClassLoader) bootstrapLoader).loadClassFromSuper("jeus.server.manager.JeusVersion", false);
      if (JeusVersionClass != null)
      {
    	String bVersion = (String) JeusVersionClass.getMethod("getBuildVersion", null).invoke(null,null);  
        Class simpleFormatterClass = ((RootClassLoader) bootstrapLoader)
        		.loadClassFromSuper("jeus.util.logging.SimpleFormatter",false);
        Field field = simpleFormatterClass.getField("BUILD_VERSION");
        field.set(null, bVersion);
      }
      /* decide category & jvmID & buildVersion */
      thread.setContextClassLoader(loader);
    }
    Class cl = ((RootClassLoader)bootstrapLoader).loadClassFromSuper(className, false);
    if(cl == null)
    {
      throw new RuntimeException("wrong class name, cannot find the class " + className);
    }
    // main runs with the context loader of the loader that defined the class.
    Thread.currentThread().setContextClassLoader(cl.getClassLoader());
    Class[] argTypes = new Class[1];
    argTypes[0] = (new String[0]).getClass();
    // getDeclaredMethod finds only a main declared in cl itself, not an inherited one. invoke with
    // a null target requires it to be static.
    Method m = cl.getDeclaredMethod("main", argTypes);
    m.invoke(null, new Object[]{args});
  }

  /**
   * The first argument is the main class. The remaining arguments are passed on under the
   * JEUS_CLIENT category.
   */
  public static void main(String[] args)
  {
    if (args.length == 0)
    {
      System.err.println("Error: It needs main class name as the first argument.");
      usage(System.err);
      return;
    }
    
    main(args[0], "JEUS_CLIENT", args, 1);
  }

  /**
   * Property arguments may appear anywhere after index, and each one is removed. i is not advanced
   * after a removal because the next argument shifts into slot i. For example, -Da=1 x
   * -properties=p sets a to 1, loads p, and leaves just x.
   */
  public static void main(String mainClass, String category, String[] args, int index)
  {
    String[] innerArgs = new String[args.length - index];
    int idx;
    System.arraycopy(args, index, innerArgs, 0, innerArgs.length);
    // only for system property.
    for (int i = 0; i < innerArgs.length;)
    {
      String arg = innerArgs[i];
      if (arg.startsWith(SET_PROPERTY_PREFIX))
      {
        String key, value;
        if ((idx = arg.indexOf('=')) >= 0)
        {
          key = arg.substring(SET_PROPERTY_PREFIX.length(), idx);
          value = arg.substring(idx + 1);
        }
        else
        {
          // -Dflag without an equals sign sets flag to the empty string.
          key = arg.substring(SET_PROPERTY_PREFIX.length());
          value = "";
        }
        
        System.setProperty(key, value);
        
        innerArgs = removeElements(innerArgs, new int[] { i });
      }
      else if (arg.startsWith(SET_PROPERTY_FILE_PREFIX))
      {
        try (FileInputStream fis = new FileInputStream(arg
              .substring(SET_PROPERTY_FILE_PREFIX.length())))
        {
          Properties prev = System.getProperties();
          Properties p = new Properties();
          p.load(fis);
          // Existing system properties are copied over the ones loaded from the file, so the
          // existing values win on duplicate keys.
          p.putAll(prev);
          System.setProperties(p);
        }
        catch (IOException e)
        {
          // This is thrown outside callMain's handlers, so it ends main with the wrapped
          // exception.
          throw new RuntimeException(e);
        }

        innerArgs = removeElements(innerArgs, new int[] { i });
      }
      else
      {
        i++;
      }
    }
    
    callMain(category, mainClass, innerArgs);
  }

  /**
   * Failures are printed and not rethrown. For InvocationTargetException, only the exception
   * thrown by the invoked main is printed.
   */
  protected static void callMain(String nodeCategory, String mainClass, String[] args)
  {    
    try
    {
      URLClassLoader bootstrapLoader = initClassloader(nodeCategory);

      callMainMethod(bootstrapLoader, nodeCategory, mainClass, args);
    }
    catch (ClassNotFoundException ex)
    {
      System.err.println("Error: Could not load the main class " + mainClass);
    }
    catch (InvocationTargetException ex)
    {
      ex.getTargetException().printStackTrace();
    }
    catch (Throwable t)
    {
      System.err.println("Error: Bootstrapping Failed");
      t.printStackTrace();
    }
  }

  protected static void usage(PrintStream out)
  {
    out.println("usage:");
    out
        .println("  java -classpath ${JEUS_HOME}/lib/system/bootstrap.jar -Djeus.home=${JEUS_HOME} jeus.server.Bootstrapper main_class_name [options] [arg0 arg1...]");
    out.println();
    out.println("  options:");
    out.println("   -setProperty{key=value}        set system property with key=value");
    out.println("   -setPropertyFile=file_path     set system properties file");
  }

  /**
   * Returns args without the positions in idxs, keeping the remaining order. For example, a, b, c
   * with {1} gives a, c. idxs must hold distinct in-range positions, because the result length is
   * args.length minus idxs.length.
   */
  public static String[] removeElements(String[] args, int[] idxs)
  {
    String[] temp = new String[args.length - idxs.length];
    int i, j;
    int removed = 0;
    for (i = 0; i < args.length; i++)
    {
      for (j = 0; j < idxs.length; j++)
      {
        if (i == idxs[j])
        {
          removed++;
          break;
        }
      }
      // j reaches idxs.length only when no break happened, meaning i is not a removed position.
      if (j == idxs.length)
      {
        temp[i - removed] = args[i];
      }
    }

    return temp;
  }
  
  /**
   * Names that both start with jext compare in reverse, and all others compare ascending. After
   * simplifyPatchName, jext/jext2.jar sorts before jext/jext1.jar, and both sort before
   * system/jext.jar, which matches their class path order.
   */
  private static class PatchNameComparator implements Comparator
  {
    public int compare(Object name1, Object name2)
    {
      String patchName1 = (String) name1;
      String patchName2 = (String) name2;
      if (patchName1.startsWith("jext") && patchName2.startsWith("jext"))
      {
        return -patchName1.compareTo(patchName2);
      }
      else
      {
        return patchName1.compareTo(patchName2);
      }
    }
  }
  
  private static class PatchContentsRelated
  {
    
    static final String TARGET = "# Target";
    static final String FIXED = "# Fixed";
    
    static final String IMS_NUMBER = "# IMS number";
    static final String MADE_BY = "# Made by";
    static final String DATE = "# Date";
    static final String CONTENT = "# Content";
    static final String SOLUTION = "# Solution";
    
    static final String FILES = "# Files";
    
    /**
     * The parser relies on this order: indexes 0 to 4 give single values, 5 and 6 are split on #,
     * and 7 is split after .class.
     */
    static final String[] KEYS = {TARGET, FIXED, IMS_NUMBER, MADE_BY, DATE, CONTENT, SOLUTION, FILES};
    
    static final String SHARP_SEPARATOR = "#";
    static final String DOT_CLASS_SEPARATOR = ".class";
    static final String COLON_SEPARATOR = ":";
    
    static final String PATCH_CONTENTS_PATH = "META-INF/patch-contents.txt";
    
  }
  
}
