/*
 * Runs each MartService listing call against a local HTTP server that MartServiceStub serves from
 * stubs/data. The JVM reaches that server as its HTTP proxy through system properties set before
 * any test and cleared after all of them. The tests compare exact listing strings, compare main's
 * printed output for each type, and feed the parsers rows directly.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import Jalbefen.MartService;
import Jalbefen.ParseTSV;

/**
 * Each job through the stand-in martservice of stubs/, which the program reaches as its HTTP proxy.
 */
public class MartServiceTest{

private static HttpServer server;

@BeforeClass
public static void startStub() throws Exception{
	// Port 0 lets the system choose a free port; getAddress then reports the real port for the
	// proxy setting.
	server = MartServiceStub.start(0, Paths.get("stubs/data"));
	System.setProperty("http.proxyHost", "127.0.0.1");
	System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
}

@AfterClass
public static void stopStub(){
	server.stop(0);
	// Clearing the proxy properties keeps later test classes in the same JVM from routing through
	// a stopped server.
	System.clearProperty("http.proxyHost");
	System.clearProperty("http.proxyPort");
}

@Test
public void listsVisibleMarts() throws Exception{
	assertEquals("ensembl;;Ensembl Genes\nvariation;;Ensembl Variation\n", MartService.ListValidDatabases());
}

@Test
public void listsVisibleDatasetsOfMart() throws Exception{
	assertEquals("mmusculus_gene_ensembl;;Mouse genes (GRCm39)\nhsapiens_gene_ensembl;;Human genes (GRCh38)\n", MartService.ListValidDatasets("ensembl"));
}

@Test
public void listsAttributesOfDataset() throws Exception{
	assertEquals("ensembl_gene_id;;Gene stable ID\nchromosome_name;;Chromosome/scaffold name\nstart_position;;Gene start (bp)\n", MartService.ListValidAttributes("mmusculus_gene_ensembl"));
}

@Test
public void listsFiltersOfDataset() throws Exception{
	assertEquals("chromosome_name;;Chromosome/scaffold name\nstart;;Start\nbiotype;;Type\n", MartService.ListValidFilters("mmusculus_gene_ensembl"));
}

@Test
public void programPrintsEachType() throws Exception{
	// Each printed result is expected to be the listing followed by one platform line separator.
	String nl = System.lineSeparator();
	assertEquals(MartService.ListValidDatabases() + nl, run("0"));
	assertEquals(MartService.ListValidDatasets("ensembl") + nl, run("1"));
	assertEquals(MartService.ListValidAttributes("mmusculus_gene_ensembl") + nl, run("2"));
	assertEquals(MartService.ListValidFilters("mmusculus_gene_ensembl") + nl, run("3"));
	// an unknown type falls back to the registry, printed as it came
	String registry = new String(Files.readAllBytes(Paths.get("stubs/data/registry.xml")));
	// The registry file loses its last character and gains one separator, so the printed registry
	// must end with exactly one separator.
	assertEquals(registry.substring(0, registry.length() - 1) + nl, run("7"));
}

@Test
public void parsersSkipBlankAndShortLines(){
	// Both empty and "onlyname" split to one field, and "TableSet\tshort" to two. The row ending
	// in "0" fails the visibility check, so only "shown" passes ParseDatasets.
	String[] lines = {"", "onlyname", "TableSet\tshort", "TableSet\thidden\tHidden\t0", "TableSet\tshown\tShown\t1"};
	assertEquals("shown;;Shown\n", ParseTSV.ParseDatasets(lines));
	assertEquals("TableSet;;short\nTableSet;;hidden\nTableSet;;shown\n", ParseTSV.ParseDatasetsArgument(lines));
}

//run the program with one argument and return what it printed
private static String run(String type) throws Exception{
	PrintStream out = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	System.setOut(new PrintStream(printed, true));
	try{
		MartService.main(new String[]{type});
	}finally{
		System.setOut(out);
	}
	return printed.toString();
}
}
