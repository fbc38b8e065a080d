/*
 * Drives the dashboard task through Ant and checks its output. Before each test, copiarEjemplo
 * copies the example inputs into a fresh temporary folder. ejecutar then points the build at that
 * folder through the "dir" property, runs one target of the test build file and parses the out.xml
 * it leaves there. Each test checks that document with XPath, or checks the message of the
 * BuildException the target throws.
 */
package es.solmevo.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Runs the dashboard task as Ant does, with the targets of src/test/resources/dashboard.xml over a
 * copy of the example's inputs, and reads back the XML written.
 */
public class DashboardTest {

	/**
	 * The rule gives each test its own empty root folder, so a test that changes a file's
	 * modification time or adds properties does not affect the next test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File informe;

	@Before
	public void copiarEjemplo() throws Exception {
		// The four inputs the targets read; a missing one makes Files.copy throw before any test
		// runs.
		String[] ficheros = {"informe.xml", "informe.html", "resumen.xsl", "datos.xml"};
		for (int i = 0; i < ficheros.length; i++) {
			Files.copy(new File("example", ficheros[i]).toPath(), tmp.getRoot().toPath().resolve(ficheros[i]));
		}
		informe = new File(tmp.getRoot(), "informe.xml");
	}

	/**
	 * Runs target with the given user properties, as name and value pairs.
	 */
	private Document ejecutar(String target, String[] propiedades) throws Exception {
		// The project is built anew on each call, so user properties from an earlier run never
		// carry over.
		Project project = new Project();
		project.init();
		// User properties are set before configureProject, and Ant does not let the build file's
		// own property definitions override them, so these values win.
		project.setUserProperty("dir", tmp.getRoot().getPath());
		// The array is read in name and value pairs, so an odd length throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < propiedades.length; i += 2) {
			project.setUserProperty(propiedades[i], propiedades[i + 1]);
		}
		ProjectHelper.configureProject(project, new File(getClass().getResource("/dashboard.xml").toURI()));
		project.executeTarget(target);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(tmp.getRoot(), "out.xml"));
	}

	private Document ejecutar(String target) throws Exception {
		return ejecutar(target, new String[0]);
	}

	/**
	 * evaluate returns the string value, which is empty when no node matches, and "2" rather than
	 * "2.0" for a whole-number count.
	 */
	private static String xpath(Document doc, String expr) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
	}

	@Test
	public void resumenDeLosTests() throws Exception {
		Document doc = ejecutar("resumen");
		assertEquals("DEMO", xpath(doc, "/dashboard/aplic"));
		assertEquals("true", xpath(doc, "/dashboard/aplic/@critica"));
		assertEquals("http://localhost/z.zip", xpath(doc, "/dashboard/urlZipInformes"));
		assertEquals("2", xpath(doc, "count(//test)"));
		assertEquals("uno|Primero|informe.html", xpath(doc, "concat(//test[1]/nombre, '|', //test[1]/descripcion, '|', //test[1]/url)"));
		assertEquals("dos|Segundo|no-existe.html", xpath(doc, "concat(//test[2]/nombre, '|', //test[2]/descripcion, '|', //test[2]/url)"));
	}

	@Test
	public void codigoDeAplicacionDeLaPropiedadApp() throws Exception {
		assertEquals("OTRA", xpath(ejecutar("app-vacia"), "/dashboard/aplic"));
		assertEquals("OTRA", xpath(ejecutar("app-ausente"), "/dashboard/aplic"));
	}

	@Test
	public void fechaDeEjecucion() throws Exception {
		Calendar c = Calendar.getInstance();
		// Only the minutes are checked, so the milliseconds that set leaves from the current time
		// do not matter.
		c.set(2026, Calendar.MARCH, 5, 22, 4, 0);
		informe.setLastModified(c.getTimeInMillis());
		Document doc = ejecutar("resumen");
		assertEquals("22:04 - 05/03/2026", xpath(doc, "//test[1]/fecha"));
		assertEquals("El test aún no ha sido ejecutado.", xpath(doc, "//test[2]/fecha"));
		assertEquals("0", xpath(doc, "count(//test[2]/@deprecated | //test[2]/resumen)"));
	}

	@Test
	public void informesCaducados() throws Exception {
		// 7200 * 1000L is 7,200,000 ms, that is two hours; the L keeps the product a long.
		informe.setLastModified(System.currentTimeMillis() - 7200 * 1000L);
		Document doc = ejecutar("caducidad");
		assertEquals("true|false|false", xpath(doc, "concat(//test[1]/@deprecated, '|', //test[2]/@deprecated, '|', //test[3]/@deprecated)"));
	}

	@Test
	public void resumenPorXslt() throws Exception {
		// The summary must be the first child of the first resumen element, and it must be a CDATA
		// section rather than plain text.
		Node resumen = ejecutar("resumen").getElementsByTagName("resumen").item(0).getFirstChild();
		assertEquals(Node.CDATA_SECTION_NODE, resumen.getNodeType());
		assertEquals("Resumen (): 5 pruebas, 1 fallos", resumen.getNodeValue());
	}

	@Test
	public void parametroPorXpathEnIso88591() throws Exception {
		assertEquals(" (España): 5 pruebas, 1 fallos", xpath(ejecutar("xpath"), "//test/resumen"));
	}

	@Test
	public void erroresQueParanLaConstruccion() throws Exception {
		// The expected message holds the canonical path, so it is computed here instead of being
		// written out.
		String xslt = new File(tmp.getRoot(), "no-existe.xsl").getCanonicalPath();
		String[][] casos = {
			{"html", "no-existe.html", "El fichero HTML del test uno no existe."},
			{"xslt", "no-existe.xsl", "El fichero XSLT (" + xslt + ") del test uno no existe."},
			{"expr", "/nada", "Error al obtener valor XPath."}};
		for (int i = 0; i < casos.length; i++) {
			try {
				ejecutar("xpath", new String[] {casos[i][0], casos[i][1]});
				// fail throws an AssertionError, which the catch below does not take, so a target
				// that succeeds makes the test fail.
				fail(casos[i][1]);
			} catch (BuildException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(casos[i][2]));
			}
		}
	}
}
