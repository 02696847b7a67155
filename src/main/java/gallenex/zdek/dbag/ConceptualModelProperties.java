/*
 * Holds the "zql_conceptual" property group with its "model_path" and "models" string lists.
 */
package gallenex.zdek.dbag;

import gallenex.zdek.ZProperties;

public class ConceptualModelProperties extends ZProperties
{
	public ZProperties.StringListProperty mModelPath=new StringListProperty("model_path");
	public ZProperties.StringListProperty mModels=new StringListProperty("models");
	
	ConceptualModelProperties(){
		super("zql_conceptual");
	}
}
