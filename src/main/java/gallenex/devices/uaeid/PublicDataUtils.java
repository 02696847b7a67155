/*
 * Turns the short codes stored in UAE ID card public data fields into display text, through one
 * static lookup method per field plus a comma cleaner for text fields. Occupation names come from
 * a string-keyed table filled once by the static initializer and only read afterwards by
 * getOccupation. The other lookups build a small local array on each call and treat the parsed
 * code, sometimes shifted, as an index. No method depends on another or on call order. Bad input
 * does not fail the same way everywhere: some lookups return "", while others let a parse or index
 * exception reach the caller.
 */
package gallenex.devices.uaeid;

import java.util.Hashtable;

/**
 * Utility class that converts coded values from UAE ID card public data into
 * human-readable strings.
 */
public class PublicDataUtils {

	/**
	 * Maps each occupation code, written as a decimal string with no leading zeros, to its label.
	 * Keys must stay in that form because getOccupation rebuilds the key with Integer.parseInt. A
	 * key such as "05" could never be matched, since "05" is looked up as "5". The raw Hashtable
	 * holds only String values, which is what makes the cast in getOccupation hold.
	 */
	private static final Hashtable occupations = new Hashtable();
	static {
		// Keys "0" through "9" are the broad groups. Each four-digit key below begins with one of
		// these digits, so "2221" sits under group "2". Lookup is exact and never falls back to
		// the first digit: "2221" returns "Medical doctors", not "Professionals".
		occupations.put("0", "Armed forces");
		occupations.put("1", "Legislators, senior officials and managers");
		occupations.put("2", "Professionals");
		occupations.put("3", "Technicians and associate professionals");
		occupations.put("4", "Clerks");
		occupations.put("5", "Service workers and shop and market sales workers");
		occupations.put("6", "Skilled agricultural and fishery workers");
		occupations.put("7", "Craft and related trades workers");
		occupations.put("8", "Plant and machine operators and assemblers");
		occupations.put("9", "Elementary occupations");
		// Two-digit keys 10 and 11 are extra statuses that lie outside the single-digit groups.
		occupations.put("10", "House Wife");
		occupations.put("11", "Student");
		// Keys 96 to 99 cover unknown, retired and unemployed people. Key 98 maps to a bare dash
		// and not to "", so callers see "-" for that code.
		occupations.put("96", "Unknown occupation");
		occupations.put("97", "Retired");
		occupations.put("98", "-");
		occupations.put("99", "Unemployed");
		// The detailed four-digit codes start here. They are listed in ascending order, but the
		// Hashtable does not depend on that order. Adding a key that is already present would
		// silently replace the earlier label, because put overwrites.
		occupations.put("1110", "Legislators");
		occupations.put("1120", "Senior government officials");
		occupations.put("1130", "Traditional chiefs and heads of villages");
		occupations.put("1141", "Senior officials of political-party organizations");
		occupations.put("1142", "Senior officials of employers, workers and other economic-interest organizations");
		occupations.put("1143", "Senior officials of humanitarian and other special-interest organisations");
		occupations.put("1210", "Directors and chief executives");
		occupations.put("1221", "Production and operations department managers (agr., hunting, forestry & fish.)");
		occupations.put("1222", "Production and operations department managers in manufacturing");
		occupations.put("1223", "Production and operations department managers in construction");
		occupations.put("1224", "Production and operations department managers in wholesale and retail trade");
		occupations.put("1225", "Production and operations department managers in restaurants and hotels");
		occupations.put("1226", "Production & operations department managers (transport, storage & communication)");
		occupations.put("1227", "Production and operations department managers in business services");
		occupations.put("1228", "Production & operations department managers (personal care, cleaning & services)");
		occupations.put("1229", "Production and operations department managers not elsewhere classified");
		occupations.put("1231", "Finance and administration department managers");
		occupations.put("1232", "Personnel and industrial relations department managers");
		occupations.put("1233", "Sales and marketing department managers");
		occupations.put("1234", "Advertising and public relations department managers");
		occupations.put("1235", "Supply and distribution department managers");
		occupations.put("1236", "Computing services department managers");
		occupations.put("1237", "Research and development department managers");
		occupations.put("1238", "Statistics, Economics & Planning Department Managers");
		occupations.put("1239", "Other department managers not elsewhere classified");
		occupations.put("1311", "General managers in agriculture, hunting, forestry/ and fishing");
		occupations.put("1312", "General managers in manufacturing");
		occupations.put("1313", "General managers in construction");
		occupations.put("1314", "General managers in wholesale and retail trade");
		occupations.put("1315", "General managers of restaurants and hotels");
		occupations.put("1316", "General managers in transport, storage and communications");
		occupations.put("1317", "General managers of business services");
		occupations.put("1318", "General managers in personal care, cleaning and related services");
		occupations.put("1319", "General managers not elsewhere classified");
		// Entries under first digit 2 are the detailed professional codes. A call with "2132"
		// returns "Computer programmers" directly.
		occupations.put("2111", "Physicists and astronomers");
		occupations.put("2112", "Meteorologists");
		occupations.put("2113", "Chemists");
		occupations.put("2114", "Geologists and geophysicists");
		occupations.put("2121", "Mathematicians and related professionals");
		occupations.put("2122", "Statisticians");
		occupations.put("2131", "Computer systems designers and analysts");
		occupations.put("2132", "Computer programmers");
		occupations.put("2139", "Computing professionals not elsewhere classified");
		occupations.put("2141", "Architects, town and traffic planners");
		occupations.put("2142", "Civil engineers");
		occupations.put("2143", "Electrical engineers");
		occupations.put("2144", "Electronics and telecommunications engineers");
		occupations.put("2145", "Mechanical engineers");
		occupations.put("2146", "Chemical engineers");
		occupations.put("2147", "Mining engineers, metallurgists and related professionals");
		occupations.put("2148", "Cartographers and surveyors");
		occupations.put("2149", "Architects, engineers and related professionals not elsewhere classified");
		occupations.put("2211", "Biologists, botanists, zoologists and related professionals");
		occupations.put("2212", "Pharmacologists, pathologists and related professionals");
		occupations.put("2213", "Agronomists and related professionals");
		occupations.put("2221", "Medical doctors");
		occupations.put("2222", "Dentists");
		occupations.put("2223", "Veterinarians");
		occupations.put("2224", "Pharmacists");
		occupations.put("2229", "Health professionals (except nursing) not elsewhere classified");
		occupations.put("2230", "Nursing and midwifery professionals");
		occupations.put("2310", "College, university and higher education teaching professionals");
		occupations.put("2320", "Secondary education teaching professionals");
		occupations.put("2331", "Primary education teaching professionals");
		occupations.put("2332", "Pre-primary education teaching professionals");
		occupations.put("2340", "Special education teaching professionals");
		occupations.put("2351", "Education methods specialists");
		occupations.put("2352", "School inspectors");
		occupations.put("2353", "Other teaching professionals not elsewhere classified");
		occupations.put("2411", "Accountants");
		occupations.put("2412", "Personnel and careers professionals");
		occupations.put("2413", "Business professionals not elsewhere classified");
		occupations.put("2421", "Lawyers");
		occupations.put("2422", "Judges");
		occupations.put("2423", "Legal professionals not elsewhere classified");
		occupations.put("2431", "Archivists and curators");
		occupations.put("2432", "Librarians and related information professionals");
		occupations.put("2441", "Economists");
		occupations.put("2442", "Sociologists, anthropologists and related professionals");
		occupations.put("2443", "Philosophers, historians and political scientists");
		occupations.put("2444", "Philologists, translators and interpreters");
		occupations.put("2445", "Psychologists");
		occupations.put("2446", "Social work professionals");
		occupations.put("2451", "Authors, journalists and other writers");
		occupations.put("2452", "Sculptors, painters and related artists");
		occupations.put("2453", "Composers, musicians and singers");
		occupations.put("2454", "Choreographers and dancers");
		occupations.put("2455", "Film, stage and related actors and directors");
		occupations.put("2460", "Religious professionals");
		// First digit 3 holds the technician and associate-professional detail codes, from 3111 to
		// 3470.
		occupations.put("3111", "Chemical and physical science technicians");
		occupations.put("3112", "Civil engineering technicians");
		occupations.put("3113", "Electrical engineering technicians");
		occupations.put("3114", "Electronics and telecommunications engineering technicians");
		occupations.put("3115", "Mechanical engineering technicians");
		occupations.put("3116", "Chemical engineering technicians");
		occupations.put("3117", "Mining and metallurgical technicians");
		occupations.put("3118", "Draughtspersons");
		occupations.put("3119", "Physical and engineering science technicians not elsewhere classified");
		occupations.put("3121", "Computer assistants");
		occupations.put("3122", "Computer equipment operators");
		occupations.put("3123", "Industrial robot controllers");
		occupations.put("3131", "Photographers and image and sound recording equipment operators");
		occupations.put("3132", "Broadcasting and telecommunications equipment operators");
		occupations.put("3133", "Medical equipment operators");
		occupations.put("3139", "Optical and electronic equipment operators not elsewhere classified");
		occupations.put("3141", "Ships' engineers");
		occupations.put("3142", "Ships' deck officers and pilots");
		occupations.put("3143", "Aircraft pilots and related associate professionals");
		occupations.put("3144", "Air traffic controllers");
		occupations.put("3145", "Air traffic safety technicians");
		occupations.put("3151", "Building and fire inspectors");
		occupations.put("3152", "Safety, health and quality inspectors");
		occupations.put("3211", "Life science technicians");
		occupations.put("3212", "Agronomy and forestry technicians");
		occupations.put("3213", "Farming and forestry advisers");
		occupations.put("3221", "Medical assistants");
		occupations.put("3222", "Sanitarians");
		occupations.put("3223", "Dieticians and nutritionists");
		occupations.put("3224", "Optometrists and opticians");
		occupations.put("3225", "Dental assistants");
		occupations.put("3226", "Physiotherapists and related associate professionals");
		occupations.put("3227", "Veterinary assistants");
		occupations.put("3228", "Pharmaceutical assistants");
		occupations.put("3229", "Modern health associate professionals (except nursing) not elsewhere classified");
		occupations.put("3231", "Nursing associate professionals");
		occupations.put("3232", "Midwifery associate professionals");
		occupations.put("3241", "Traditional medicine practitioners");
		occupations.put("3242", "Faith healers");
		occupations.put("3310", "Primary education teaching associate professionals");
		occupations.put("3320", "Pre-primary education teaching associate professionals");
		occupations.put("3330", "Special education teaching associate professionals");
		occupations.put("3340", "Other teaching associate professionals");
		occupations.put("3411", "Securities and finance dealers and brokers");
		occupations.put("3412", "Insurance representatives");
		occupations.put("3413", "Estate agents");
		occupations.put("3414", "Travel consultants and organisers");
		occupations.put("3415", "Technical and commercial sales representatives");
		occupations.put("3416", "Buyers");
		occupations.put("3417", "Appraisers, valuers and auctioneers");
		occupations.put("3419", "Finance and sales associate professionals not elsewhere classified");
		occupations.put("3421", "Trade brokers");
		occupations.put("3422", "Clearing and forwarding agents");
		occupations.put("3423", "Employment agents and labour contractors");
		occupations.put("3424", "Business services agents and trade brokers not elsewhere classified");
		occupations.put("3431", "Administrative secretaries and related associate professionals");
		occupations.put("3432", "Legal and related business associate professionals");
		occupations.put("3433", "Bookkeepers");
		occupations.put("3434", "Statistical, mathematical and related associate professionals");
		occupations.put("3435", "Administrative associate professionals not elsewhere classified");
		occupations.put("3441", "Customs and border inspectors");
		occupations.put("3442", "Government tax and excise officials");
		occupations.put("3443", "Government social benefits officials");
		occupations.put("3444", "Government licensing officials");
		occupations.put("3445", "Police inspectors and detectives");
		occupations.put("3449", "Customs, tax and related government associate professionals");
		occupations.put("3451", "Social work associate professionals");
		occupations.put("3461", "Decorators and commercial designers");
		occupations.put("3462", "Radio, television and other announcers");
		occupations.put("3463", "Street, night-club and related musicians, singers and dancers");
		occupations.put("3464", "Clowns, magicians, acrobats and related associate professionals");
		occupations.put("3465", "Athletes, sportspersons and related associate professionals");
		occupations.put("3470", "Religious associate professionals");
		// First digit 4 holds the clerk detail codes. Gaps in the numbering, such as 4116 to 4120,
		// have no entry, so those codes look up to null.
		occupations.put("4111", "Stenographers and typists");
		occupations.put("4112", "Word-processor and related operators");
		occupations.put("4113", "Data entry operators");
		occupations.put("4114", "Calculating-machine operators");
		occupations.put("4115", "Secretaries");
		occupations.put("4121", "Accounting and bookkeeping clerks");
		occupations.put("4122", "Statistical and finance clerks");
		occupations.put("4131", "Stock clerks");
		occupations.put("4132", "Production clerks");
		occupations.put("4133", "Transport clerks");
		occupations.put("4141", "Library and filing clerks");
		occupations.put("4142", "Mail carriers and sorting clerks");
		occupations.put("4143", "Coding, proof-reading and related clerks");
		occupations.put("4144", "Scribes and related workers");
		occupations.put("4190", "Other office clerks");
		occupations.put("4211", "Cashiers and ticket clerks");
		occupations.put("4212", "Tellers and other counter clerks");
		occupations.put("4213", "Bookmakers and croupiers");
		occupations.put("4214", "Pawnbrokers and money-lenders");
		occupations.put("4215", "Debt-collectors and related workers");
		occupations.put("4221", "Travel agency and related clerks");
		occupations.put("4222", "Receptionists and information clerks");
		occupations.put("4223", "Telephone switchboard operators");
		// First digit 5 holds service and sales worker codes. Some sub-blocks, such as 5210 to
		// 5230, end in 0 and have no siblings.
		occupations.put("5111", "Travel attendants and travel stewards");
		occupations.put("5112", "Transport conductors");
		occupations.put("5113", "Travel guides");
		occupations.put("5121", "Housekeepers and related workers");
		occupations.put("5122", "Cooks");
		occupations.put("5123", "Waiters, waitresses and bartenders");
		occupations.put("5131", "Child-care workers");
		occupations.put("5132", "Institution-based personal care workers");
		occupations.put("5133", "Home-based personal care workers");
		occupations.put("5134", "Personal care and related workers not elsewhere classified");
		occupations.put("5141", "Hairdressers, barbers, beauticians and related workers");
		occupations.put("5142", "Companions and valets");
		occupations.put("5143", "Undertakers and embalmers");
		occupations.put("5144", "Other personal services workers not elsewhere classified");
		occupations.put("5151", "Astrologers and related workers");
		occupations.put("5152", "Fortune-tellers, palmists and related workers");
		occupations.put("5161", "Fire-fighters");
		occupations.put("5162", "Police officers");
		occupations.put("5163", "Prison guards");
		occupations.put("5164", "Protective services workers not elsewhere classified");
		occupations.put("5210", "Fashion and other models");
		occupations.put("5220", "Shop salespersons and demonstrators");
		occupations.put("5230", "Stall and market salespersons");
		// First digit 6 holds the agricultural and fishery codes.
		occupations.put("6111", "Field crop and vegetable growers");
		occupations.put("6112", "Tree and shrub crop growers");
		occupations.put("6113", "Gardeners, horticultural and nursery growers");
		occupations.put("6114", "Mixed-crop growers");
		occupations.put("6121", "Dairy and livestock producers");
		occupations.put("6122", "Poultry producers");
		occupations.put("6123", "Apiarists and sericulturists");
		occupations.put("6124", "Mixed-animal producers");
		occupations.put("6129", "Market-oriented animal producers and related workers not elsewhere classified");
		occupations.put("6130", "Market-oriented crop and animal producers");
		occupations.put("6141", "Forestry workers and loggers");
		occupations.put("6142", "Charcoal burners and related workers");
		occupations.put("6151", "Aquatic-life cultivation workers");
		occupations.put("6152", "Inland and coastal waters fishery workers");
		occupations.put("6153", "Deep-sea fishery workers");
		occupations.put("6154", "Hunters and trappers");
		occupations.put("6210", "Subsistence agricultural and fishery workers");
		// First digit 7 holds the craft and trades codes, from 7111 to 7442.
		occupations.put("7111", "Miners and quarry workers");
		occupations.put("7112", "Shotfirers and blasters");
		occupations.put("7113", "Stone splitters, cutters and carvers");
		occupations.put("7121", "Builders, traditional materials");
		occupations.put("7122", "Bricklayers and stonemasons");
		occupations.put("7123", "Concrete placers, concrete finishers and related workers");
		occupations.put("7124", "Carpenters and joiners");
		occupations.put("7125", "Building frame and related trades workers not elsewhere classified");
		occupations.put("7131", "Roofers");
		occupations.put("7132", "Floor layers and tile setters");
		occupations.put("7133", "Plasterers");
		occupations.put("7134", "Insulation workers");
		occupations.put("7135", "Glaziers");
		occupations.put("7136", "Building and related electricians");
		occupations.put("7137", "Plumbers and pipe fitters");
		occupations.put("7141", "Painters and related workers");
		occupations.put("7142", "Varnishers and related painters");
		occupations.put("7143", "Tiles & Wooden Plats fitters");
		occupations.put("7144", "Building structure cleaners");
		occupations.put("7211", "Metal moulders and coremakers");
		occupations.put("7212", "Welders and flamecutters");
		occupations.put("7213", "Sheet metal workers");
		occupations.put("7214", "Structural-metal preparers and erectors");
		occupations.put("7215", "Riggers and cable splicers");
		occupations.put("7216", "Underwater workers");
		occupations.put("7221", "Blacksmiths, hammer-smiths and forging-press workers");
		occupations.put("7222", "Tool-makers and related workers");
		occupations.put("7223", "Machine-tool setters and setter-operators");
		occupations.put("7224", "Metal wheel-grinders, polishers and tool sharpeners");
		occupations.put("7231", "Motor vehicle mechanics and fitters");
		occupations.put("7232", "Aircraft engine mechanics and fitters");
		occupations.put("7239", "Agricultural- or industrial-machinery mechanics and fitters");
		occupations.put("7241", "Electrical mechanics and fitters");
		occupations.put("7242", "Electronics fitters");
		occupations.put("7243", "Electronics mechanics and servicers");
		occupations.put("7244", "Telegraph and telephone installers and servicers");
		occupations.put("7245", "Electrical line installers, repairers and cable jointers");
		occupations.put("7311", "Precision-instrument makers and repairers");
		occupations.put("7312", "Musical instrument makers and tuners");
		occupations.put("7313", "Jewellery and precious-metal workers");
		occupations.put("7321", "Abrasive wheel formers, potters and related workers");
		occupations.put("7322", "Glass makers, cutters, grinders and finishers");
		occupations.put("7323", "Glass engravers and etchers");
		occupations.put("7324", "Glass, ceramics and related decorative painters");
		occupations.put("7331", "Handicraft workers in wood and related materials");
		occupations.put("7332", "Handicraft workers in textile, leather and related materials");
		occupations.put("7341", "Compositors, typesetters and related workers");
		occupations.put("7342", "Stereotypers and electrotypers");
		occupations.put("7343", "Printing engravers and etchers");
		occupations.put("7344", "Photographic and related workers");
		occupations.put("7345", "Bookbinders and related workers");
		occupations.put("7346", "Silk-screen, block and textile printers");
		occupations.put("7411", "Butchers, fishmongers and related food preparers");
		occupations.put("7412", "Bakers, pastry-cooks and confectionery makers");
		occupations.put("7413", "Dairy-products makers");
		occupations.put("7414", "Fruit, vegetable and related preservers");
		occupations.put("7415", "Food and beverage tasters and graders");
		occupations.put("7416", "Tobacco preparers and tobacco products makers");
		occupations.put("7421", "Wood treaters");
		occupations.put("7422", "Cabinet makers and related workers");
		occupations.put("7423", "Woodworking machine setters and setter-operators");
		occupations.put("7424", "Basketry weavers, brush makers and related workers");
		occupations.put("7431", "Fibre preparers");
		occupations.put("7432", "Weavers, knitters and related workers");
		occupations.put("7433", "Tailors, dressmakers and hatters");
		occupations.put("7434", "Furriers and related workers");
		occupations.put("7435", "Textile, leather and related pattern-makers and cutters");
		occupations.put("7436", "Sewers, embroiderers and related workers");
		occupations.put("7437", "Upholsterers and related workers");
		occupations.put("7439", "Textile and dress-make workers");
		occupations.put("7441", "Pelt dressers, tanners and fellmongers");
		occupations.put("7442", "Shoe-makers and related workers");
		// First digit 8 holds the plant, machine operator and driver codes, from 8111 to 8340.
		occupations.put("8111", "Mining-plant operators");
		occupations.put("8112", "Mineral-ore- and stone-processing-plant operators");
		occupations.put("8113", "Well drillers and borers and related workers");
		occupations.put("8121", "Ore and metal furnace operators");
		occupations.put("8122", "Metal melters, casters and rolling-mill operators");
		occupations.put("8123", "Metal-heat-treating-plant operators");
		occupations.put("8124", "Metal drawers and extruders");
		occupations.put("8131", "Glass and ceramics kiln and related machine operators");
		occupations.put("8132", "Glass, ceramics and related plant operators");
		occupations.put("8141", "Wood-processing-plant operators");
		occupations.put("8142", "Paper-pulp plant operators");
		occupations.put("8143", "Papermaking-plant operators");
		occupations.put("8151", "Crushing-, grinding- and chemical-mixing-machinery operators");
		occupations.put("8152", "Chemical-heat-treating-plant operators");
		occupations.put("8153", "Chemical-filtering- and separating-equipment operators");
		occupations.put("8154", "Chemical-still and reactor operators (except petroleum and natural gas)");
		occupations.put("8155", "Petroleum- and natural-gas-refining-plant operators");
		occupations.put("8159", "Chemical-processing-plant operators not elsewhere classified");
		occupations.put("8161", "Power-production plant operators");
		occupations.put("8162", "Steam-engine and boiler operators");
		occupations.put("8163", "Incinerator, water-treatment and related plant operators");
		occupations.put("8171", "Automated-assembly-line operators");
		occupations.put("8172", "Industrial-robot operators");
		occupations.put("8211", "Machine-tool operators");
		occupations.put("8212", "Cement and other mineral products machine operators");
		occupations.put("8221", "Pharmaceutical- and toiletry-products machine operators");
		occupations.put("8222", "Ammunition- and explosive-products machine operators");
		occupations.put("8223", "Metal finishing-, plating- and coating-machine operators");
		occupations.put("8224", "Photographic-products machine operators");
		occupations.put("8229", "Chemical-products machine operators not elsewhere classified");
		occupations.put("8231", "Rubber-products machine operators");
		occupations.put("8232", "Plastic-products machine operators");
		occupations.put("8241", "Wood-products machine operators");
		occupations.put("8251", "Printing-machine operators");
		occupations.put("8252", "Bookbinding-machine operators");
		occupations.put("8253", "Paper-products machine operators");
		occupations.put("8261", "Fibre-preparing-, spinning- and winding-machine operators");
		occupations.put("8262", "Weaving- and knitting-machine operators");
		occupations.put("8263", "Sewing-machine operators");
		occupations.put("8264", "Bleaching-, dyeing- and cleaning-machine operators");
		occupations.put("8265", "Fur- and leather-preparing-machine operators");
		occupations.put("8266", "Shoemaking- and related machine operators");
		occupations.put("8269", "Textile-, fur- and leather-products machine operators not elsewhere classified");
		occupations.put("8271", "Meat- and fish-processing-machine operators");
		occupations.put("8272", "Dairy-products machine operators");
		occupations.put("8273", "Grain- and spice-milling-machine operators");
		occupations.put("8274", "Baked-goods, cereal and chocolate-products machine operators");
		occupations.put("8275", "Fruit-, vegetable- and nut-processing-machine operators");
		occupations.put("8276", "Sugar production machine operators");
		occupations.put("8277", "Tea-, coffee-, and cocoa-processing-machine operators");
		occupations.put("8278", "Brewers, wine and other beverage machine operators");
		occupations.put("8279", "Tobacco production machine operators");
		occupations.put("8281", "Mechanical-machinery assemblers");
		occupations.put("8282", "Electrical-equipment assemblers");
		occupations.put("8283", "Electronic-equipment assemblers");
		occupations.put("8284", "Metal-, rubber- and plastic-products assemblers");
		occupations.put("8285", "Wood and related products assemblers");
		occupations.put("8286", "Paperboard, textile and related products assemblers");
		occupations.put("8290", "Other machine operators and assemblers");
		occupations.put("8311", "Locomotive-engine drivers");
		occupations.put("8312", "Railway brakers, signallers and shunters");
		occupations.put("8321", "Motor-cycle drivers");
		occupations.put("8322", "Car, taxi and van drivers");
		occupations.put("8323", "Bus and tram drivers");
		occupations.put("8324", "Heavy-truck and lorry drivers");
		occupations.put("8331", "Motorised farm and forestry plant operators");
		occupations.put("8332", "Earth-moving- and related plant operators");
		occupations.put("8333", "Crane, hoist and related plant operators");
		occupations.put("8334", "Lifting-truck operators");
		occupations.put("8340", "Ships' deck crews and related workers");
		// First digit 9 holds the elementary occupation codes. 9333 is the highest key in the
		// table.
		occupations.put("9111", "Street food vendors");
		occupations.put("9112", "Street vendors, non-food products");
		occupations.put("9113", "Door-to-door and telephone salespersons");
		occupations.put("9121", "Shoe cleaning and other street services elementary occupations");
		occupations.put("9131", "Domestic helpers and cleaners");
		occupations.put("9132", "Helpers and cleaners in offices, hotels and other establishments");
		occupations.put("9133", "Hand-launderers and pressers");
		occupations.put("9141", "Building caretakers");
		occupations.put("9142", "Vehicle, window and related cleaners");
		occupations.put("9151", "Messengers, package and luggage porters and deliverers");
		occupations.put("9152", "Doorkeepers, watchpersons and related workers");
		occupations.put("9153", "Vending-machine money collectors, meter readers and related workers");
		occupations.put("9161", "Garbage collectors");
		occupations.put("9162", "Sweepers and related labourers");
		occupations.put("9211", "Farm-hands and labourers");
		occupations.put("9212", "Forestry labourers");
		occupations.put("9213", "Fishery, hunting and trapping labourers");
		occupations.put("9311", "Mining and quarrying labourers");
		occupations.put("9312", "Construction and maintenance labourers: roads, dams and similar constructions");
		occupations.put("9313", "Building construction labourers");
		occupations.put("9321", "Assembling labourers");
		occupations.put("9322", "Hand packers and other manufacturing labourers");
		occupations.put("9331", "Hand or pedal vehicle drivers");
		occupations.put("9332", "Drivers of animal-drawn vehicles and machinery");
		occupations.put("9333", "Freight handlers");
	}

	/**
	 * Compares against "M", "F" and "X" with case-sensitive equals called on the literal.
	 * Lower-case "m" therefore yields "", and a null argument reaches the final return instead of
	 * throwing.
	 */
	public static String getSex(String sex) {
		if ("M".equals(sex))
			return "Male";
		else if ("F".equals(sex))
			return "Female";
		else if ("X".equals(sex))
			return "Unknown";
		// Any other value, including null, empty or unexpected letters, gives an empty string
		// rather than an error.
		return "";
	}

	/**
	 * Looks up the occupation label for a code string, after normalising it through an int so that
	 * leading zeros and a leading plus sign do not matter.
	 */
	public static String getOccupation(String occMainGroup) {
		// Only null is caught here. An empty string reaches parseInt, which throws
		// NumberFormatException, and so does any non-numeric text.
		if (occMainGroup == null) return "";
		// The round trip through parseInt turns "0011" into "11", which gives "Student", and "+7"
		// into "7", which gives the craft group. A well-formed number with no key, such as "1000"
		// or "-5", makes Hashtable.get return null, so callers can receive null as well as "" from
		// this method.
		return (String) occupations.get("" + Integer.parseInt(occMainGroup));
	}

	/**
	 * Turns a marital status digit into text by using the parsed value directly as an array index.
	 */
	public static String getMaritalStatus(String maritalStatus) {
		// Null and empty input return "" before parsing is attempted. Other bad input is not
		// caught further down.
		if(maritalStatus == null || maritalStatus.isEmpty())
			return "";
		// Index 0 is "--", and indexes 1 to 4 run from Single to Widowed. The array is rebuilt on
		// every call. Its length of 5 sets the accepted range at 0 to 4.
		String[] maritalStatuss = new String[]{"--","Single","Married","Divorced","Widowed"};
		// "2" and "02" both give "Married". "5" or "-1" throws ArrayIndexOutOfBoundsException, and
		// a non-numeric value throws NumberFormatException. None of these are caught.
		return maritalStatuss[Integer.parseInt(maritalStatus)];
	}

	/**
	 * Maps a sponsor type code to text. Unlike the other index lookups, it never throws, because
	 * bad input returns "".
	 */
	public static String getSponsorType(String sponsorType) {
		// Null and empty input return "" at once. Without this check, both would still reach ""
		// through the catch below, because sponsorIndex would stay -1.
		if (sponsorType == null || sponsorType.isEmpty())
			return "";
		// The array has 19 entries, indexes 0 to 18. Worked through the shift of 3 applied below:
		// code -3 gives "Parent", 1 gives "Sheikh", 2 gives "UAE Citizen", 6 gives "Company", 10
		// gives "Heritance" and 15 gives "Other Sponsor type". Indexes 2, 3 and 14 to 17 hold "",
		// so codes -1, 0 and 11 to 14 come back empty.
		String [] sponsorTypes = new String[] {"Parent","Spoose","","","Sheikh","UAE Citizen","Resident","GCC Sponsor","Diplomatic","Company","Federal Government","Local Government",
				"Assimilated Government","Heritance","","","","","Other Sponsor type"};
		// sponsor codes are offset by 3 from the array index
		int sponsorIndex = -1;
		// Any failure from parsing, such as "abc" or a number too large for an int, is swallowed.
		// sponsorIndex then keeps its initial -1, and the bounds check turns that into "".
		try {
			// The shift is applied after parsing in int arithmetic. For "2147483647" the sum
			// overflows to a large negative number, which the lower bound check then rejects. For
			// "-4" the index is -1, which is also rejected.
			sponsorIndex = Integer.parseInt(sponsorType) + 3;
		}catch (Throwable t) {
		}
		// Only indexes 0 through 18 are returned, which means codes -3 through 15. Codes that
		// land on an empty slot, such as 0 or 11, return "" as well.
		if(sponsorIndex < 0 || sponsorIndex >= sponsorTypes.length){
			// Out-of-range codes fall through to "", the same result as an empty slot. Callers
			// cannot tell an unknown code from an unnamed one.
			return "";
		}
		// By this point the index is known to lie in 0 to 18, so the array access cannot throw.
		return sponsorTypes[sponsorIndex];
	}

	/**
	 * Maps a residency type code to text, again by using the parsed number directly as an index
	 * with no shift.
	 */
	public static String getResidencyType(String residencyType) {
		// Only null and empty are handled. Other bad input throws in the same way as
		// getMaritalStatus.
		if(residencyType == null || residencyType.isEmpty())
			return "";
		// There are 8 slots, indexes 0 to 7: "2" gives "Work", "3" gives "Resident", "4" gives
		// "Diplomatic" and "7" gives "Service". Codes 0, 1, 5 and 6 return "".
		String[] residencyTypes = new String[]{"","","Work","Resident","Diplomatic","","","Service"};
		// Codes outside 0 to 7, such as "8" or "-1", throw ArrayIndexOutOfBoundsException.
		// Non-numeric text throws NumberFormatException. Neither is caught here.
		return residencyTypes[Integer.parseInt(residencyType)];
	}

	/**
	 * Replaces commas in a text field with spaces, then shortens doubled spaces once, so
	 * comma-separated name parts read as words.
	 */
	public static String removeCommas(String text) {
		// The exact value ",," is mapped to "" before any replacing. Without this check it would
		// become a single space, since ",," turns into two spaces and then into one. This check
		// runs before the null check, and equals on the literal is false for null, so null still
		// reaches the next line.
		if (",,".equals(text)) return "";
		// Null becomes "" rather than causing a NullPointerException in replace below.
		if (text == null) return "";
		// "Smith,John" gives "Smith John", and "a,,b" gives "a  b" before the second replace makes
		// it "a b". That second replace is a single left-to-right pass, so "a,,,b" ends as "a  b"
		// with two spaces still there. A trailing comma, as in "John,", leaves a trailing space,
		// because the result is not trimmed.
		return text.replace(",", " ").replace("  ", " ");
	}
}
