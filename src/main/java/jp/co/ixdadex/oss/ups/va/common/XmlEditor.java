package jp.co.ixdadex.oss.ups.va.common;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * xmlから、タグ名を指定してノードの値を取り出します。
 * </p>
 * 
 *
 */
@Component
public class XmlEditor {

	/**
	 * xmlからタグ名を指定してノードの値を取り出します。
	 * 
	 * @param document Dom
	 * @param tagName タグ名
	 * @return ノードの値 (String)
	 * @throws Exception
	 */
	public static String read(Document document, String tagName) throws Exception {
		// Index 0 means the first element with that tag in document order.
		return read(document, tagName, 0);
	}
	
	/**
	 * xmlからタグ名を指定してノードの値をindex番目から取り出します。
	 * 
	 * @param document Dom
	 * @param tagName タグ名
	 * @param index 要素の位置
	 * @return ノードの値 (String)
	 * @throws Exception
	 */
	public static String read(Document document, String tagName, int index) throws Exception {
		Element rootElement = document.getDocumentElement();
		// Searches every descendant of the root element, not only its direct children, in document
		// order.
		NodeList nodeList = rootElement.getElementsByTagName(tagName);
		// item returns null when index is out of range; the next line then throws
		// NullPointerException, as it does for an element with no child node.
		Element elem = (Element)nodeList.item(index);
		return elem.getFirstChild().getNodeValue();
	}
	
	/**
	 * xmlからタグ名を指定して、値がkeywordと一致するノードの位置を返します。
	 * 
	 * @param document Dom
	 * @param tagName タグ名
	 * @param keyword 検索する値
	 * @return 要素の位置 (見つからない場合は-1)
	 * @throws Exception
	 */
	public static int searchIndex(Document document, String tagName, String keyword) throws Exception {
		int index = 0;
		Element rootElement = document.getDocumentElement();
		NodeList nodeList = rootElement.getElementsByTagName(tagName);
		Element elem = (Element)nodeList.item(index);
		
		// The loop ends once item returns null past the last element; the first match wins, so
		// duplicate values give the lowest index.
		while (Objects.nonNull(elem)) {
			String value = elem.getFirstChild().getNodeValue();
			if (value.equals(keyword)) {
				return index;
			}
			
			elem = (Element)nodeList.item(++index);
		}
		
		return -1;
	}
}
