package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a manifest that lists style, selector and layout files, then loads them all into one
 * StyleRegistry built on the same loader.
 */
public final class UiResourceParser {
	private ResourceLoader loader;
	private static final String manifestName;

	static {
		Logger.getLogger("XmlUIParser");
		manifestName = null;
	}

	public UiResourceParser(ResourceLoader loader) {
		this.loader = loader;
	}

	/**
   * Manifest.xml 파일을 읽는다.
   */
	public final StyleRegistry loadManifest() throws AppException {
		return loadPackage("Manifest.xml");
	}

	/**
	 * xml 파일에 명시된 style, selector, layout 파일들을 순차적으로 로드 한다.
	 * @param xmlpath ksp 내부에있는 xml 파일.
	 */
	public final StyleRegistry loadPackage(String xmlpath) throws AppException {
		Vector styles = new Vector();
		Vector layouts = new Vector();
		Vector selectors = new Vector();
		InputStream in = loader.openStream(xmlpath);
		if (in == null) {
			throw new AppException();
		}
		KXmlParser xpr = new KXmlParser();
		try {
			//파일의 내용을 파싱해서 각각의 리스트에 파일명을 푸시한다.
			xpr.setInput(in, "UTF-8"); //$NON-NLS-1$
			int evt = xpr.getEventType();
			while (evt != XmlPullParser.END_DOCUMENT) { // 문서 끝
				switch (evt) {
				case XmlPullParser.START_TAG: // 시작 태그
					String tag = xpr.getName();
					String file = xpr.getAttributeValue(null, "file"); //$NON-NLS-1$
					// Tags without a "file" attribute, and tags other than style, layout and
					// selector, are skipped. The tag names are matched case-insensitively.
					if (tag != null && file != null) {
						if ("style".equalsIgnoreCase(tag)) { //$NON-NLS-1$
							styles.addElement(file);
						} else if ("layout".equalsIgnoreCase(tag)) { //$NON-NLS-1$
							layouts.addElement(file);
						} else if ("selector".equalsIgnoreCase(tag)) { //$NON-NLS-1$
							selectors.addElement(file);
						}
					}
					break;
				default:
					break;
				}

				evt = xpr.next();
			}
		} catch (XmlPullParserException e) {
			// 파싱 오류는 무시한다.
		} catch (IOException e) {
			// 파싱 오류는 무시한다.
		}

		//실제 스타일,레이아웃 정보를 로드 한다.
		StyleRegistry styleRegistry = new StyleRegistry(loader);
		// The order matters. Styles load first so that later selectors and layouts can resolve
		// "@style/" references, then selectors, then layouts. A failure in one file is swallowed,
		// so the remaining files still load.
		for (Enumeration e = styles.elements(); e.hasMoreElements();) {
			String file = (String) e.nextElement();
			try {
				parseStyles(styleRegistry, file);
			} catch (XmlPullParserException xe) {
			} catch (IOException ie) {
			}
		}
		
		for (Enumeration e = selectors.elements(); e.hasMoreElements();) {
			String file = (String) e.nextElement();
			try {
				parseSelectors(styleRegistry, file);
			} catch (XmlPullParserException xe) {
			} catch (IOException ie) {
			}
		}
		
		for (Enumeration e = layouts.elements(); e.hasMoreElements();) {
			String file = (String) e.nextElement();
			try {
				parseLayouts(styleRegistry, file);
			} catch (XmlPullParserException xe) {
			} catch (IOException ie) {
			}
		}
		return styleRegistry;
	}

	/**
	 * styles.xml 의 스타일 정보를 파싱해서 객체를 생성하여 등록한다.
	 */
	private void parseStyles(StyleRegistry registry, String file)
			throws IOException, XmlPullParserException {
		InputStream in = loader.openStream(file);
		if (in == null) {
			return;
		}
		KXmlParser xpr = new KXmlParser();
		String tag = null;
		AttributeSet current = null;
		String itemName = null;
		Object baseView = null;
		AttributeSet style = null;

		xpr.setInput(in, "UTF-8"); //$NON-NLS-1$
		int evt = xpr.getEventType();
		while (evt != XmlPullParser.END_DOCUMENT) { // 문서 끝
			switch (evt) {
			case XmlPullParser.START_TAG: // 시작 태그
				tag = xpr.getName();
				int acnt = xpr.getAttributeCount();
				if ("styles".equalsIgnoreCase(tag)) { //$NON-NLS-1$

				} else {
					//스타일 정보를 해쉬테이블에 옮겨담는다.
					Hashtable params = new Hashtable();
					if ("style".equalsIgnoreCase(tag)) { //$NON-NLS-1$
						String parentName = null;
						// A "name" attribute replaces the tag as the style's name. Every
						// attribute, including name and parent, is also copied into the style.
						for (int i = 0; i < acnt; i++) {
							String name = xpr.getAttributeName(i);
							String value = xpr.getAttributeValue(i);
							if ("name".equals(name)) { //$NON-NLS-1$
								tag = value;
							} else if ("parent".equals(name)) { //$NON-NLS-1$
								parentName = value;
							}
							params.put(name, value);
						}

						AttributeSet parent = null;
						// The parent is looked up with an "@style/" prefix, so it must already be
						// registered by an earlier style or file. Otherwise the style is created
						// with no parent.
						if (parentName != null) {
							parent = registry.findStyle("@style/" + parentName); //$NON-NLS-1$
						}
						//스타일 컨테이너를 생성하고 기반 스타일을 연결한다.
						current = new AttributeSet(tag, parent);
						current.putAll(params);

						registry.addStyle(current);
					} else if ("item".equalsIgnoreCase(tag)) { //$NON-NLS-1$
						// Only the first attribute of an item is read. If it is "name", the value
						// comes from the following text event. Otherwise the attribute itself is
						// stored.
						if (current != null && acnt > 0) {
							String name = xpr.getAttributeName(0);
							String value = xpr.getAttributeValue(0);
							if ("name".equals(name)) { //$NON-NLS-1$
								itemName = value;
							} else {
								current.putString(name,
										value, true);
							}
						} else {
							// Clearing itemName here keeps later text from being stored under a
							// stale name.
							itemName = null;
						}
					} else {
						itemName = null;
					}
				}
				break;
			case XmlPullParser.TEXT: // 텍스트
				// Text is taken only while the last start tag was an item. Any other start tag
				// replaces tag and stops the capture.
				if ("item".equalsIgnoreCase(tag) && itemName != null && current != null) { //$NON-NLS-1$
					current.putString(itemName, xpr.getText(), true);
					itemName = null;
				}
				break;
			default:
				break;
			}
			evt = xpr.next();
		}
	}

	/**
	 * layout.xml 의 정보를 파싱해서 객체를 생성하여 등록한다.
	 */
	private void parseLayouts(StyleRegistry registry, String file)
			throws IOException, XmlPullParserException {
		InputStream in;
		// Unlike styles and selectors, a missing layout file raises XmlException. loadPackage
		// swallows it, so that layout is simply skipped.
		if ((in = loader.openStream(file)) == null) {
        	throw new XmlException(file + " Not found in ksp package.");
        }
		KXmlParser xpr = new KXmlParser();
		String tag = null;
		UiView parentView = null;
		Object current = null;
		// One entry per open element: TRUE for an unrecognised one, which leaves the parent as it is.
		Stack ignored = new Stack();

		xpr.setInput(in, "UTF-8");
		int evt = xpr.getEventType();
		while (evt != XmlPullParser.END_DOCUMENT) { // 문서 끝
			switch (evt) {
			case XmlPullParser.START_TAG: // 시작 태그
				tag = xpr.getName();
				int acnt = xpr.getAttributeCount();

				UiView childView = null;
				AttributeSet style = null;
				Object override = null;
				Hashtable params = new Hashtable();
				//속성을 해쉬테이블에 옮겨담고 스타일 참조를 찾는다.
				for (int i = 0; i < acnt; i++) {
					String name = xpr.getAttributeName(i);
					String value = xpr.getAttributeValue(i);
					params.put(name, value);

					//스타일 속성을 현재 태그에 바인딩 한다.
					if (value.startsWith("@style/")) {
						style = registry.findStyle(value);
					}
				}

				if (style == null) {
					style = registry.findStyle(tag);
				}

				AttributeSet attrs = new AttributeSet(tag, style);
				attrs.putAll(params);

				WidgetFactory.getInstance();
				//태그 이름에 해당하는 뷰를 생성한다.
				if (tag != null) {
					if (tag.equalsIgnoreCase("Button")) {
						childView = new ButtonWidget(registry, attrs);
					} else if (tag.equalsIgnoreCase("EditText")) {
						childView = new EditText(registry, attrs);
					} else if (tag.equalsIgnoreCase("ImageView")) {
						childView = new ImageView(registry, attrs);
					} else if (tag.equalsIgnoreCase("TextView")) {
						childView = new TextView(registry, attrs);
					}
					// Tags that match neither chain leave childView null, and their element is
					// marked as ignored.
					if (tag.equalsIgnoreCase("LinearLayout")) {
						childView = new LinearLayout(registry, attrs);
					} else if (tag.equalsIgnoreCase("ScrollView")) {
						childView = new ScrollView(registry, attrs);
					} else if (tag.equalsIgnoreCase("Sprite")) {
						childView = new SpriteWidget(registry, attrs);
					} else if (tag.equalsIgnoreCase("CustomView")) {
						childView = new CustomLeafView(registry, attrs);
					} else if (tag.equalsIgnoreCase("CustomViewGroup")) {
						childView = new CustomView(registry, attrs);
					}
				}

				// A view whose parent is not a ChildContainer is stored in registry.entries
				// under "@ksp/" plus the file path. A later such view from the same file replaces
				// it under the same key.
				if (childView != null) {
					if (parentView instanceof ChildContainer) {
						((ChildContainer) parentView).addView(childView);
					} else {
						//최상위 뷰는 @ksp/ 이름으로 등록한다.
						String resourceName = file;
						if (childView == null) {
							throw new NullPointerException("addResource name is NULL.");
						}
						if (!resourceName.startsWith("@ksp/")) {
							resourceName = "@ksp/" + resourceName;
						}
						registry.entries.put(resourceName, childView);
					}
					// The new view becomes the parent for the nested tags that follow. Its end tag
					// restores the parent through getLayout().
					parentView = childView;
				}
				ignored.push(childView == null ? Boolean.TRUE : Boolean.FALSE);
				break;
			case XmlPullParser.END_TAG: // 끝 태그
				// The end tag of an unrecognised element keeps the current parent; views nested in
				// it belong to the nearest view around it.
				if (!((Boolean) ignored.pop()).booleanValue() && parentView != null) {
					parentView = parentView.getLayout();
				}
				break;
			default:
				break;
			}
			evt = xpr.next();
		}
	}

	/**
	 * selector 정보를 파싱해서 객체를 생성하여 등록한다.
	 */
	private void parseSelectors(StyleRegistry registry, String file)
			throws IOException, XmlPullParserException {
		InputStream in = loader.openStream(file);
		if (in == null) {
			return;
		}
		KXmlParser xpr = new KXmlParser();
		String tag = null;
		StateSelector current = null;
		String itemName = null;
		AttributeSet baseView = null;
		AttributeSet style = null;

		xpr.setInput(in, "UTF-8"); //$NON-NLS-1$
		int evt = xpr.getEventType();
		while (evt != XmlPullParser.END_DOCUMENT) { // 문서 끝
			switch (evt) {
			case XmlPullParser.START_TAG: // 시작 태그
				tag = xpr.getName();
				int acnt = xpr.getAttributeCount();
				if ("selectors".equalsIgnoreCase(tag)) { //$NON-NLS-1$

				} else {
					//스타일 정보를 해쉬테이블에 옮겨담는다.
					Hashtable params = new Hashtable();
					if ("selector".equalsIgnoreCase(tag)) { //$NON-NLS-1$
						String parentName = null;
						for (int i = 0; i < acnt; i++) {
							String name = xpr.getAttributeName(i);
							String value = xpr.getAttributeValue(i);
							if ("name".equals(name)) { //$NON-NLS-1$
								tag = value;
							} else if ("parent".equals(name)) { //$NON-NLS-1$
								parentName = value;
							}
							params.put(name, value);
						}

						style = null;
						if (parentName != null) {
							StateSelector parent = registry.findSelector("@selector/" + parentName); //$NON-NLS-1$
							if (parent != null) {
								// A parent selector's attributes become the base of the new set.
								style = parent.attributes;
							}
						}
						//스타일 컨테이너를 생성하고 기반 스타일을 연결한다.
						style = new AttributeSet(tag, style);
						style.putAll(params);
						// WidgetFactory builds the selector widget from the merged attributes
						// before it is registered.
						current = WidgetFactory.getInstance().create(registry, style);

						registry.addSelector(current);
					}
				}
				break;
			default:
				break;
			}
			evt = xpr.next();
		}
	}
}
