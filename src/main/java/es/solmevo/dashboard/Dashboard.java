/*
 * Ant task that gathers several test reports into one XML summary file. Ant builds a Test object
 * for each nested test element through createTest and fills it through its setters, and execute
 * then reads every one of them in order. For each test the output records its name, description
 * and HTML link. When the test's XML report exists, it also records the report's modification
 * time, whether the report is older than the test's validity period, and a summary made by running
 * the test's XSLT over the report. Any failure ends the build with a BuildException.
 */
package es.solmevo.dashboard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class Dashboard extends Task {
	
    /**
     * Text written into fecha when the test's XML report file does not exist.
     */
    private static final String TEST_NO_EJECUTADO = "El test aún no ha sido ejecutado.";
    /**
     * Filled by createTest in the order of the nested elements, which is also the order of the
     * output.
     */
    private ArrayList tests = new ArrayList();	
    private File out;
    private String urlZipInformes;
    private String aplic;
    private boolean critica = false;
	
	/**
	 * Ant calls this for each nested test element and then sets its attributes on the returned
	 * object, so the list holds it before it is configured.
	 */
	public Test createTest() {
        Test test = new Test();
        tests.add(test);
        return test;
    }
	
	@Override
	public void execute() {
        try {
            Document doc = new DocumentImpl();
            Element dashboard = doc.createElement("dashboard");
            // An unset or empty attribute falls back to the Ant project property app.
            if (aplic == null || "".equals(aplic)) {
            	aplic = project.getProperty("app");
            	System.out.println("Codigo de apliacacion no indicado. Usando propiedad ${app}='" + aplic + "' del entorno de ANT.");
            }
            Element elemAplic = doc.createElement("aplic");
            elemAplic.setAttribute("critica", Boolean.toString(critica));
            elemAplic.appendChild(doc.createTextNode(aplic.toUpperCase()));
            dashboard.appendChild(elemAplic);
            
            Element elemUrl = doc.createElement("urlZipInformes");
            elemUrl.appendChild(doc.createTextNode(urlZipInformes));
            dashboard.appendChild(elemUrl);
            System.out.println("Link descarga informes comprimidos: " + urlZipInformes);

            Element elemTests = doc.createElement("tests");

            for (Iterator it = tests.iterator(); it.hasNext();) {
            	Test test = (Test) it.next();
            	
            	System.out.println(test.toString());
            	
            	Element elemtest = doc.createElement("test");
            	
            	Element elemNombre = doc.createElement("nombre");
            	elemNombre.appendChild(doc.createTextNode(test.getNombre()));
            	elemtest.appendChild(elemNombre);
            	
            	Element elemDescr = doc.createElement("descripcion");
            	elemDescr.appendChild(doc.createTextNode(test.getDescripcion()));
            	elemtest.appendChild(elemDescr);
            	
            	Element elemUrlTest = doc.createElement("url");
            	elemUrlTest.appendChild(doc.createTextNode(test.getRutaHtml()));
            	elemtest.appendChild(elemUrlTest);
            	
            	Element elemFecha = doc.createElement("fecha");
            	String value = TEST_NO_EJECUTADO;
            	if (test.getRutaXml().exists()) {
            		// The HTML path is resolved against the folder that holds the XML report; a
            		// missing HTML file stops the build only when that report exists.
            		File f = new File(test.getRutaXml().getParent() + File.separator + test.getRutaHtml());
            		if (!(f.exists()) || !(f.isFile())) {				
                		throw new BuildException("El fichero HTML del test " + test.getNombre() + " no existe. Compruebe la ruta. [" + f.getAbsolutePath() + "]");
            		}
                	Date fecha = new Date(test.getRutaXml().lastModified());
                	boolean deprecated = false;
                	// periodovalidez is in seconds, and zero or a negative value turns the check
                	// off. For example, 86400 gives 86,400,000 ms, so a report changed more than a
                	// day ago is marked deprecated.
                	if (test.getPeriodovalidez() > 0) {
                		long periodoValidezMillis = test.getPeriodovalidez()*1000L;
                		long fechaLimiteValidezMillis = System.currentTimeMillis() - periodoValidezMillis;
                		// Si la fecha de la ultima modificacion del informe es anterior a fechaLimiteValidezMillis, significa
                		// que han pasado mas de periodoValidezMillis desde la ultima ejecución del test.
                		if (fecha.getTime() < fechaLimiteValidezMillis) {
                			deprecated = true;
                		}
                	}
                	// The deprecated attribute is written only for tests whose report exists.
                	elemtest.setAttribute("deprecated", Boolean.toString(deprecated));
                	// Formats the report's modification time as hours:minutes, then
                	// day/month/year.
                	SimpleDateFormat format = new SimpleDateFormat ("HH:mm - dd/MM/yyyy", new Locale("es"));
                	value = format.format(fecha);
            	} else {
            		System.out.println("Fichero XML de entrada para el test " + test.getNombre() + " no encontrado.");
            	}
            	elemFecha.appendChild(doc.createTextNode(value));
            	elemtest.appendChild(elemFecha);

            	// The summary appears only when the report exists; obtenerResumen then also
            	// requires the XSLT file.
            	if (test.getRutaXml().exists()) {
            		Element elemResumen = doc.createElement("resumen");
            		// A CDATA section keeps whatever markup the XSLT produces as text inside
            		// resumen instead of nesting it in the dashboard tree.
            		elemResumen.appendChild(doc.createCDATASection(obtenerResumen(test)));
            		elemtest.appendChild(elemResumen);
            	}
            	
            	elemTests.appendChild(elemtest);
            }

            dashboard.appendChild(elemTests);
            doc.appendChild(dashboard);
            
			// Overwrites the out file with the whole document, indented by one space per level and
			// encoded as UTF-8.
			FileOutputStream fos = new FileOutputStream(out);
			OutputFormat of = new OutputFormat("XML","UTF-8",true);
			of.setIndent(1);
			of.setIndenting(true);
			XMLSerializer serializer = new XMLSerializer(fos,of);
			serializer.asDOMSerializer();
			serializer.serialize(doc.getDocumentElement());
			fos.close();
        } catch (Exception e) {
            // Every exception, including the BuildExceptions thrown above, is wrapped in a new
            // BuildException.
            throw new BuildException(e);
        }		
	}
	
	/**
	 * Applies the test's XSLT to its XML report with the nested params. The bytes are decoded with
	 * the XSLT's output encoding.
	 */
	private String obtenerResumen(Test test) throws Exception {
		
		ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
    	StreamResult streamOut = new StreamResult(xmlOut);

    	// Checks that the XSLT file exists before any parsing so that the error names the missing
    	// file.
    	if (!(test.getRutaXslt().exists())) {
    		throw new BuildException("El fichero XSLT (" + test.getRutaXslt().getCanonicalPath() + ") del test " + test.getNombre() + " no existe.");
    	}
		StreamSource source = new StreamSource(test.getRutaXml());
		StreamSource transformSource = new StreamSource(test.getRutaXslt());

		TransformerFactory tfactory = TransformerFactory.newInstance();
		Transformer transformer = tfactory.newTransformer(transformSource);
		// A param with xmlsrc takes its value from an XPath lookup in that file, and its value
		// attribute is used as the expression; without xmlsrc the value is passed unchanged.
		for (Iterator it = test.getParams().iterator(); it.hasNext();) {
			Param param = (Param) it.next();
			if (param.getXmlsrc() != null) {
				transformer.setParameter(param.getName(), obtenerValorXpath(param));
			} else {
				transformer.setParameter(param.getName(), param.getValue());	
			}
		}
		transformer.transform(source, streamOut);
		
		return new String(xmlOut.toByteArray(), transformer.getOutputProperty(OutputKeys.ENCODING));
	}
	
	/**
	 * Parses the param's xmlsrc file with external entities turned off, then evaluates the param's
	 * value as XPath and returns the value of the first node that matches.
	 */
	private String obtenerValorXpath(Param param) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document doc;
			try {
    			FileInputStream fis = new FileInputStream(param.getXmlsrc());
    			InputSource is = new InputSource(fis);
    			is.setEncoding("UTF-8");
				doc = parser.parse(is);
			} catch (SAXParseException e) {
				// Si el fichero no es UTF-8 valido, se reintenta como ISO-8859-1
    			FileInputStream fis = new FileInputStream(param.getXmlsrc());
    			InputSource is = new InputSource(fis);
    			is.setEncoding("ISO-8859-1");
    			doc = parser.parse(is);
			}
			// DOM gives a null node value for element nodes, so the expression should select a
			// text or attribute node.
			return XPathAPI.selectSingleNode(doc, param.getValue()).getNodeValue();
		} catch (Exception e) {
			// Parse, I/O and XPath errors all end the build with the same message.
			throw new BuildException("Error al obtener valor XPath.", e);
		}
	}
	
    public File getOut() {
        return out;
    }

    /**
     * Ant fills this from the out attribute, resolving a relative path against the project's base
     * directory.
     */
    public void setOut(File out) {
        this.out = out;
    }

	/**
	 * @return the urlZipInformes
	 */
	public String getUrlZipInformes() {
		return urlZipInformes;
	}

	/**
	 * @param urlZipInformes the urlZipInformes to set
	 */
	public void setUrlZipInformes(String urlZipInformes) {
		this.urlZipInformes = urlZipInformes;
	}
	
	/**
	 * Its value is upper-cased when written; leaving it unset falls back to the app property.
	 */
	public void setAplic(String aplic) {
		this.aplic = aplic;
	}
	
	/**
	 * Written as the critica attribute of aplic; it is false when not set.
	 */
	public void setCritica(boolean critica) {
		this.critica = critica;
	}

}
