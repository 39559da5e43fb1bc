package Jalbefen;

/**
 * Turns the tab-separated replies of the martservice into text, one name;;displayName line per
 * entry. Blank lines and lines with too few fields are skipped.
 */
public class ParseTSV{

//select the parser from the type of query that setURL sent; any other type got the registry, which comes back as it came
public static String readTSV(int type,String[] lines){
	if ( type == 1 ){
		return ParseDatasets(lines);
	}else if(type == 2){
		return ParseDatasetsArgument(lines);
	}else if(type == 3){
		return ParseDatasetsFilters(lines);
	}else{
		return String.join("\n", lines);
	}
}

//datasets of a mart : kind, name, displayName, visible, version ... ; only the visible ones are kept
public static String ParseDatasets(String[] lines){
	StringBuilder output = new StringBuilder();
	for(String line : lines){
		String[] fields = line.split("\t");
		if(fields.length > 3 && fields[3].equals("1")){
			output.append(fields[1] + ";;" + fields[2] + "\n");
		}
	}
	return output.toString();
}

//attributes of a dataset : name, displayName, description, page ...
public static String ParseDatasetsArgument(String[] lines){
	StringBuilder output = new StringBuilder();
	for(String line : lines){
		String[] fields = line.split("\t");
		if(fields.length > 1){
			output.append(fields[0] + ";;" + fields[1] + "\n");
		}
	}
	return output.toString();
}

//filters of a dataset : name, displayName, options, description ... ; the first two fields are read as for attributes
public static String ParseDatasetsFilters(String[] lines){
	return ParseDatasetsArgument(lines);
}
}
