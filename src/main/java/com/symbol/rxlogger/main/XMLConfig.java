/*
 * Reads and writes a plugin settings XML file whose root element holds Plugin elements, each named
 * by a name attribute and holding Setting elements with name, type and value attributes, where
 * type is int, string or boolean. parse() builds a fresh Bundle of per-plugin Bundles from the
 * file and records each accepted key in file order under CONFIG_KEY_SET. parse(Bundle) instead
 * overlays file values onto Bundles the caller already filled, touching only known plugins and
 * keys. export(Bundle) writes a Bundle back, either merging into the existing file or creating a
 * new one. All three build their parsers through newDocumentBuilderFactory, and an instance holds
 * only the file path.
 */
package com.symbol.rxlogger.main;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.symbol.rxlogger.plugininterface.RxLoggerPluginInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLConfig
{
	/**
	 * Log tag used by every message in this class.
	 */
	public static final String TAG = "XMLConfig";

	/**
	 * Path of the XML file; each call reopens it, so no parsed document is kept between calls.
	 */
	private String mFilename = null;
	public String getFilename()
	{
		return mFilename;
	}

	protected void setFileName(String filename)
	{
		mFilename = filename;
	}

	public XMLConfig(String filename)
	{
		mFilename = filename;
	}

	/**
	 * Builds a factory with entity expansion off and then tries to reject DOCTYPE declarations and
	 * disable external general and parameter entities. The features are set in order, so the first
	 * unsupported one throws and the later ones are not attempted; the factory is still returned
	 * in that case.
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		try
		{
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// parser does not support these features; keep its defaults
			Log.w(TAG, "XML parser features not supported");
		}
		return factory;
	}

	/**
	 * Returns a Bundle keyed by plugin name whose values are Bundles of typed settings. A missing
	 * file gives an empty Bundle. Any exception is logged and whatever was built before it is
	 * still returned, so a bad value in the third plugin leaves the first two plugins plus a
	 * partly filled third.
	 */
	public Bundle parse()
	{
		Bundle extraBundles = new Bundle();
		File configFile = new File(mFilename);
		// Start time is used only for the timing log at the end.
		long startTime = SystemClock.uptimeMillis();
		Log.i(TAG, "parse():" + mFilename);
		if (configFile.exists() == true)
		{
			DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();

			try
			{
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(configFile);
				Element root = doc.getDocumentElement();
				NodeList nList = root.getChildNodes();
				// Only direct children of the root are scanned, so Plugin elements nested deeper
				// are ignored.
				for (int i = 0; i < nList.getLength(); i++)
				{
					Node nNode = nList.item(i);
					if (nNode.getNodeType() == Node.ELEMENT_NODE)
					{
						if (nNode.getNodeName().contentEquals("Plugin"))
						{
							Element eElement = (Element) nNode;
							String pluginName = eElement.getAttribute("name");
							Bundle pluginBundle = new Bundle();
							// The plugin Bundle is stored before its settings are read, so it
							// stays in the result with the settings added so far if a later
							// setting throws; a second Plugin with the same name replaces the
							// first.
							extraBundles.putBundle(pluginName, pluginBundle);
							NodeList settingsNodeList = nList.item(i).getChildNodes();
							// Capacity is sized from the child count, which includes text nodes,
							// so it is only an upper bound.
							ArrayList<String> keysetList = new ArrayList<String>(settingsNodeList.getLength());
							for (int j = 0; j < settingsNodeList.getLength(); j++)
							{
								Node settingsNode = settingsNodeList.item(j);
								if (settingsNode.getNodeType() == Node.ELEMENT_NODE)
								{
									if (settingsNode.getNodeName().contentEquals("Setting"))
									{
										Element settingsElement = (Element) settingsNode;
										String key = settingsElement.getAttribute("name");
										String valueType = settingsElement.getAttribute("type");
										String value = settingsElement.getAttribute("value");
										// keyStringValue only acts as a flag: it is nulled for an
										// unrecognised type so that key is not recorded in the key
										// list.
										String keyStringValue = key;
										if (valueType.contentEquals("int") == true)
										{
											// A value such as "abc" throws NumberFormatException,
											// which the final catch-all handles by ending the
											// whole parse.
											int intValue = Integer.parseInt(value);
											pluginBundle.putInt(key, intValue);
										}
										else if (valueType.contentEquals("string") == true)
										{
											pluginBundle.putString(key, value);
										}
										else if (valueType.contentEquals("boolean") == true)
										{
											// parseBoolean gives true only for "true" in any
											// letter case; "yes" or "1" become false.
											boolean booleanValue = Boolean.parseBoolean(value);
											pluginBundle.putBoolean(key, booleanValue);
										}
										else
										{
											keyStringValue = null;
										}
										if (keyStringValue != null)
										{
											// A repeated Setting name overwrites the stored value
											// but adds the key to the list a second time.
											keysetList.add(key);
										}
									}
								}
							}
							// Plugins with no accepted settings get no CONFIG_KEY_SET entry, which
							// export handles by falling back to the Bundle's own keys.
							if(keysetList.size() > 0)
							{
								pluginBundle.putStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET,keysetList);
							}
						}
					}
				}
			}
			catch (ParserConfigurationException e1)
			{
				Log.e(TAG,"Error parsing XML",e1);
			}
			catch (SAXException e)
			{
				Log.e(TAG,"Error parsing XML",e);
			}
			catch (IOException e)
			{
				Log.e(TAG,"Error parsing XML",e);
			}
			catch(Exception e)
			{
				Log.e(TAG,"Error parsing XML",e);
			}
		}
		long runTime = SystemClock.uptimeMillis() - startTime;
		// The count is the number of plugin entries in the result, not the number of settings.
		Log.i(TAG,"parse() completed in:" + runTime + "ms with " + extraBundles.keySet().size() + " plugins");
		return extraBundles;
	}

	/**
	 * Overlays file values onto config in place. Only plugins already present in config with a
	 * non-null Bundle, and only keys already present in that Bundle, are updated. Returns true
	 * when the file is missing or parsed fully and false on a handled error; updates made before
	 * the error remain in config.
	 */
	public boolean parse(Bundle config)
	{
		boolean valid = true;
		int pluginsInFile = 0;
		File configFile = new File(mFilename);
		long startTime = SystemClock.uptimeMillis();
		Log.i(TAG, "parse(cfg):" + mFilename);
		if (configFile.exists() == true)
		{
			// Reset to false so that only reaching the end of the try block marks the file as
			// valid.
			valid = false;
			DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();

			try
			{
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(configFile);
				Element root = doc.getDocumentElement();
				NodeList nList = root.getChildNodes();
				for (int i = 0; i < nList.getLength(); i++)
				{
					Node nNode = nList.item(i);
					if (nNode.getNodeType() == Node.ELEMENT_NODE)
					{
						if (nNode.getNodeName().contentEquals("Plugin"))
						{
							Element eElement = (Element) nNode;
							String pluginName = eElement.getAttribute("name");
							// Every Plugin element is counted, including those config does not
							// contain, for the closing log line.
							pluginsInFile++;
							if (config.containsKey(pluginName) == true)
							{
								Bundle pluginBundle = config.getBundle(pluginName);
								if (pluginBundle != null)
								{
									NodeList settingsNodeList = nList.item(i).getChildNodes();
									for (int j = 0; j < settingsNodeList.getLength(); j++)
									{
										Node settingsNode = settingsNodeList.item(j);
										if (settingsNode.getNodeType() == Node.ELEMENT_NODE)
										{
											if (settingsNode.getNodeName().contentEquals("Setting"))
											{
												Element settingsElement = (Element) settingsNode;
												String key = settingsElement.getAttribute("name");
												String valueType = settingsElement.getAttribute("type");
												String value = settingsElement.getAttribute("value");
												// The type given in the file chooses the put method,
												// so the stored type follows the file rather than
												// the type of the existing default.
												if (pluginBundle.containsKey(settingsElement.getAttribute("name")))
												{
													if (valueType.contentEquals("int") == true)
													{
														// A non-numeric "int" value throws
														// NumberFormatException, which makes the file
														// invalid.
														int intValue = Integer.parseInt(value);
														pluginBundle.putInt(key, intValue);
													}
													else if (valueType.contentEquals("string") == true)
													{
														pluginBundle.putString(key, value);
													}
													else if (valueType.contentEquals("boolean") == true)
													{
														boolean booleanValue = Boolean.parseBoolean(value);
														pluginBundle.putBoolean(key, booleanValue);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Reached only when every Plugin and Setting was processed without an exception.
				valid = true;
			}
			catch (ParserConfigurationException e)
			{
				Log.e(TAG, "Error parsing XML:" + e.getMessage());
			}
			catch (SAXException e)
			{
				Log.e(TAG, "Error parsing XML:" + e.getMessage());
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error parsing XML:" + e.getMessage());
			}
			catch (NumberFormatException e)
			{
				Log.e(TAG, "Error parsing XML:" + e.getMessage());
			}
			// After a failure, only a file that exists but is empty is moved aside; a non-empty
			// malformed file stays in place. The new name is the absolute path with the current
			// wall-clock milliseconds appended, so "config.xml" becomes "config.xml" followed by
			// that number.
			if (valid == false && configFile.exists() && configFile.length() < 1)
			{
				Log.w(TAG, "Moving file out of the way");
				configFile.renameTo(new File(configFile.getAbsolutePath() + String.valueOf(System.currentTimeMillis())));
			}
		}
		long duration = SystemClock.uptimeMillis() - startTime;
		Log.i(TAG,"parse(cfg) completed in:" + duration + "ms with " + config.keySet().size() + " plugins" + " and " + pluginsInFile + " plugins in file.");
		return valid;
	}

	/**
	 * Writes config to the file; a null config does nothing. If the file exists, its Plugin and
	 * Setting values are updated and missing ones are appended. Otherwise a new document with a
	 * Configuration root is created. Errors are logged and not reported to the caller.
	 */
	public void export(Bundle config)
	{
		Log.i(TAG, "export(cfg):" + mFilename);
		try
		{
			if (config != null)
			{
				File configFile = new File(mFilename);
				DocumentBuilderFactory docFactory = newDocumentBuilderFactory();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				if (configFile.exists() == true)
				{
					Document doc = docBuilder.parse(configFile);
					// For each plugin in config, all Plugin elements at any depth are searched by
					// name.
					Iterator<String> bundleIterator = config.keySet().iterator();
					while (bundleIterator.hasNext())
					{
						String pluginName = bundleIterator.next();
						Boolean found = false;
						NodeList nList = doc.getElementsByTagName("Plugin");
						for (int i = 0; i < nList.getLength(); i++)
						{
							Node nNode = nList.item(i);
							if (nNode.getNodeType() == Node.ELEMENT_NODE)
							{
								Element eElement = (Element) nNode;
								String eName = eElement.getAttribute("name");
								// Only the first element with a matching name is updated, because
								// the break after the settings loop stops the search.
								if (eName.contentEquals(pluginName) == true)
								{
									found = true;
									Bundle pluginBundle = config.getBundle(pluginName);
									Iterator<String> valIterator = pluginBundle.keySet().iterator();
									while (valIterator.hasNext())
									{
										String key = valIterator.next();
										Boolean keyfound = false;
										// Within that Plugin, the first direct child Setting with
										// the same name gets the new value through toString, so
										// Integer 5 is written as "5" and its type attribute is
										// left as it was.
										NodeList childNodeList = nList.item(i).getChildNodes();
										for (int j = 0; j < childNodeList.getLength(); j++)
										{
											Node xmlNode = childNodeList.item(j);
											if (xmlNode.getNodeType() == Node.ELEMENT_NODE)
											{
												Element xmlElement = (Element) xmlNode;
												if (xmlElement.getNodeName().contentEquals("Setting"))
												{
													String nName = xmlElement.getAttribute("name");
													if (nName.contentEquals(key) == true)
													{
														keyfound = true;
														xmlElement.setAttribute("value", pluginBundle.get(key).toString());
														break;
													}
												}
											}
										}
										// New Setting elements are added only for String, Integer
										// and Boolean values; any other value class, such as the
										// ArrayList stored under CONFIG_KEY_SET, is skipped.
										if (keyfound == false)
										{
											//setting does not exist in xml config but exists in current bundle
											Object value = pluginBundle.get(key);
											if (value != null)
											{
												Element e = doc.createElement("Setting");
												// The check compares exact classes, so only these
												// three boxed types match.
												if (value.getClass() == String.class)
												{
													e.setAttribute("type", "string");
													e.setAttribute("name", key);
													e.setAttribute("value", value.toString());
													nNode.appendChild(e);
												}
												else if (value.getClass() == Integer.class)
												{
													e.setAttribute("type", "int");
													e.setAttribute("name", key);
													e.setAttribute("value", value.toString());
													nNode.appendChild(e);
												}
												else if (value.getClass() == Boolean.class)
												{
													e.setAttribute("type", "boolean");
													e.setAttribute("name", key);
													e.setAttribute("value", value.toString());
													nNode.appendChild(e);
												}
											}
										}
									}
									break;
								}
							}
						}
						if (found == false)
						{
							//plugin does not exist in xml config but exists in current bundle
							Element rootElement = (Element) doc.getElementsByTagName("Configuration").item(0);
							Element plugin = doc.createElement("Plugin");
							plugin.setAttribute("name", pluginName);
							rootElement.appendChild(plugin);
							Bundle pluginBundle = config.getBundle(pluginName);
							// This merge path takes keys straight from the Bundle's key set and
							// does not consult CONFIG_KEY_SET, so new settings follow the Bundle's
							// iteration order.
							Iterator<String> valIterator = pluginBundle.keySet().iterator();
							while (valIterator.hasNext())
							{
								String key = valIterator.next();
								Object value = pluginBundle.get(key);
								if (value != null)
								{
									Element e = doc.createElement("Setting");
									if (value.getClass() == String.class)
									{
										e.setAttribute("type", "string");
										e.setAttribute("name", key);
										e.setAttribute("value", value.toString());
										plugin.appendChild(e);
									}
									else if (value.getClass() == Integer.class)
									{
										e.setAttribute("type", "int");
										e.setAttribute("name", key);
										e.setAttribute("value", value.toString());
										plugin.appendChild(e);
									}
									else if (value.getClass() == Boolean.class)
									{
										e.setAttribute("type", "boolean");
										e.setAttribute("name", key);
										e.setAttribute("value", value.toString());
										plugin.appendChild(e);
									}
								}
							}
						}
					}
					//write the xml to a file
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();
					// The indent-amount property, together with INDENT set to yes, makes nested
					// elements indent by four spaces.
					transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					Source source = new DOMSource(doc);
					// The old file is deleted, then the transformer writes the whole document back
					// to the same path after mkdirs ensures the parent directories exist.
					configFile.delete();
					Result result = new StreamResult(configFile);
					configFile.getParentFile().mkdirs();
					transformer.transform(source, result);
					Log.d(TAG, "XML saved successfully");
					return;
				}
				else
				{
					//create a new configuration file
					Document doc = docBuilder.newDocument();
					Element rootElement = doc.createElement("Configuration");
					doc.appendChild(rootElement);

					Iterator<String> bundleIterator = config.keySet().iterator();
					while (bundleIterator.hasNext())
					{
						String pluginName = bundleIterator.next();
						Element plugin = doc.createElement("Plugin");
						plugin.setAttribute("name", pluginName);
						rootElement.appendChild(plugin);
						Bundle pluginBundle = config.getBundle(pluginName);
						Iterator<String> valIterator;
						// When parse() recorded a key list, it sets the setting order in the new
						// file. The LinkedHashSet drops repeated keys and keeps the first
						// occurrence, so a list of a, b, a gives a then b. Without a list, the
						// Bundle's own keys are used.
						ArrayList<String> keysetList = config.getBundle(pluginName).getStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET);
						if(keysetList == null)
						{
							Log.w(TAG, "smz Error:keyset does not exist");
							valIterator = pluginBundle.keySet().iterator();
						}
						else
						{
							Set<String> uniqueKeys = new LinkedHashSet<String>(keysetList);
							valIterator = uniqueKeys.iterator();
						}
						while (valIterator.hasNext())
						{
							String key = valIterator.next();
							// A key listed in CONFIG_KEY_SET but absent from the Bundle returns
							// null and is skipped.
							Object value = pluginBundle.get(key);
							if (value != null)
							{
								Element e = doc.createElement("Setting");
								if (value.getClass() == String.class)
								{
									e.setAttribute("type", "string");
									e.setAttribute("name", key);
									e.setAttribute("value", value.toString());
									plugin.appendChild(e);
								}
								else if (value.getClass() == Integer.class)
								{
									e.setAttribute("type", "int");
									e.setAttribute("name", key);
									e.setAttribute("value", value.toString());
									plugin.appendChild(e);
								}
								else if (value.getClass() == Boolean.class)
								{
									e.setAttribute("type", "boolean");
									e.setAttribute("name", key);
									e.setAttribute("value", value.toString());
									plugin.appendChild(e);
								}
							}
						}
					}
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					Source source = new DOMSource(doc);
					// No delete is needed here because this branch runs only when the file did not
					// exist.
					Result result = new StreamResult(configFile);
					configFile.getParentFile().mkdirs();
					transformer.transform(source, result);
					Log.d(TAG, "XML saved successfully");
					return;
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			Log.e(TAG,"Error exporting XML",e);
		}
		catch (TransformerConfigurationException e)
		{
			Log.e(TAG,"Error exporting XML",e);
		}
		catch (TransformerException e)
		{
			Log.e(TAG,"Error exporting XML",e);
		}
		catch (SAXException e)
		{
			Log.e(TAG,"Error exporting XML",e);
		}
		catch (IOException e)
		{
			Log.e(TAG,"Error exporting XML",e);
		}
	}
}
