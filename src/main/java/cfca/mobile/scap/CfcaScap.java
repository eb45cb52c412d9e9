/*
 * Discovers usable key devices from an embedded XML configuration. getActiveDevices parses the XML
 * and, for each device element, reads its type and name. For each driverName under it, the method
 * builds a Java-backed or native-backed driver chosen by the language attribute and drops drivers
 * that report no connection. It wraps each remaining driver in a device object that loads its
 * certificates at once.
 */
package cfca.mobile.scap;

import android.content.Context;

import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.impl.CFCAKeyDeviceImpl;
import cfca.mobile.scap.impl.CFCAKeyDriver;
import cfca.mobile.scap.impl.CFCAKeyDriverImpl_C;
import cfca.mobile.scap.impl.CFCAKeyDriverImpl_Java;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CfcaScap {
	
	/**
	 * Each device element needs a deviceType with integer text, a deviceName, and one or more
	 * driverName elements whose language attribute is "java" or "C".
	 */
	private static String deviceConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><device><deviceType>1</deviceType><deviceName>CFCA手机证书</deviceName><driverName language=\"C\">KeyDeviceDriver</driverName></device> </root>";
	
	public static Context context;
	
	public static List<CFCAKeyDevice> getActiveDevices(Context ctx) throws CodeException{

		if (ctx == null)
			throw new CodeException(CodeException.S_INVALID_PARAMETER,"参数无效：context");
		
		ByteArrayInputStream bais = new ByteArrayInputStream(deviceConfig.getBytes());
		
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		DocumentBuilder dombuilder;
		Document doc = null;
		try {
			dombuilder = domfac.newDocumentBuilder();
			doc = dombuilder.parse(bais);
		} catch (Exception e) {  
			// Any parser setup or parse failure is reported as S_LIB_INITIALIZATION_FAILED, with
			// the original exception kept as the cause.
			throw new CodeException(CodeException.S_LIB_INITIALIZATION_FAILED, "读取配置文件IO错误", e);
		}
		
		NodeList deviceLst = doc.getElementsByTagName("device");
		
		// Returns null, not an empty list, when the configuration has no device element. If every
		// driver is skipped, the result is an empty list, so callers must handle both.
		if( deviceLst == null || deviceLst.getLength() <=0 ) {
			return null;
		}
		
		List<CFCAKeyDevice> deviceList = new ArrayList<CFCAKeyDevice>();
		
		for ( int i = 0; i < deviceLst.getLength(); i++) {
			
			Element deviceElement = (Element) deviceLst.item(i);
			
			// Assumes deviceType and deviceName both exist with a text child. A missing one raises
			// a runtime exception rather than a CodeException.
			int deviceType = Integer.parseInt( ((Element)deviceElement.getElementsByTagName("deviceType").item(0)).getFirstChild().getNodeValue() );
			String deviceName = ((Element)deviceElement.getElementsByTagName("deviceName").item(0)).getFirstChild().getNodeValue();
			
			NodeList driverLst = deviceElement.getElementsByTagName("driverName");
			
			if( driverLst == null || driverLst.getLength() <=0 ) {
				
				continue;
			}
			
			// Each connected driver yields its own list entry, so one device element can produce
			// several entries that share a type and name.
			for (int j = 0; j < driverLst.getLength(); j++) {
				
				Element driverElement = (Element) driverLst.item(j);
				
				String language = driverElement.getAttribute("language");
				
				String driverName = driverElement.getFirstChild().getNodeValue();
				
				CFCAKeyDriver driver = null;
				
				if( language.equals("java") ) { 
					try{
						driver = new CFCAKeyDriverImpl_Java(driverName);
					}catch(Exception e) {
						// Only the Java branch wraps construction failures. A failure building the
						// native driver propagates as thrown.
						throw new CodeException(CodeException.S_LIB_INITIALIZATION_FAILED, "加载驱动类"+driverName+"失败！", e);
					}
					
					// Disconnected drivers are skipped silently rather than reported as errors.
					if( ! driver.isConnected() ) continue;
				}
				
				if( language.equals("C") ) { 
					driver = new CFCAKeyDriverImpl_C(driverName);
					
					if( ! driver.isConnected() ) continue;
				}
				
				deviceList.add( 
						CFCAKeyDeviceImpl.getInstance(driver, deviceType, deviceName, ctx)
				 );
			}
		}
		return deviceList;
	}

	/**
	 * Returns a fixed version string and does not actually throw.
	 */
	public static String getVersion() throws CodeException {	
		return "1.3.0.1";
	}
}
