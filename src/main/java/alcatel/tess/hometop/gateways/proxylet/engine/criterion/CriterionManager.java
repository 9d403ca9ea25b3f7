package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.http.ClientIPCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.http.HostCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.http.PathCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.http.PortCriterion;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Traces;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Parses and registers named criteria.
 */
public class CriterionManager {

	public final static String CNF_CRITERIA = "gwutils.http.filters.criteria";

	/** Used for parsing criterion composition */
	private static char AND = '&', OR = '|', NOT = '!', EQUAL = '=';

	/** Contains the registered criteria */
	private static Hashtable criteria = new Hashtable();

	/**
	 * Initializes the CriterionManager with the given configuration. The
	 * property "gwutils.http.filters.criteria" holds a comma separated list of
	 * "NAME=FORMULA" entries, where NAME is the criterion's unique name and
	 * FORMULA its definition.
	 * 
	 * @param config
	 *            The config to read the criteria from
	 */
	public static void init(Config config) throws ConfigException {
		// The table is cleared first, so a missing property leaves no criteria registered.
		removeCriteria();

		String criteriaValue = config.getString(CNF_CRITERIA, null);
		if (criteriaValue == null)
			return;

		ArrayList criterionList = new ArrayList();
		try {
			// Entries are split on every comma, so a formula cannot contain one. Only the first
			// '=' separates the name from the formula, so the formula may contain more.
			StringTokenizer tok = new StringTokenizer(criteriaValue, ",");
			String token;
			int index;
			while (tok.hasMoreTokens()) {
				token = tok.nextToken().trim();
				index = token.indexOf('=');
				// A token with no '=', or with '=' first or last, has an empty name or formula and
				// is rejected with error 20.
				if (index == -1 || index == 0 || index == (token.length() - 1)) {
					throw new CriterionException(20, token);
				}
				criterionList.add(token);
			}

			initCriterionList(criterionList);
		} catch (Exception e) {
			// Only the message of the cause is kept in the ConfigException.
			throw new ConfigException(config.getName(), CNF_CRITERIA, e
					.getMessage());
		}
	}

	/**
	 * Entries may refer to names defined later in the list. An unresolved reference (error 10)
	 * moves the entry to the end to be retried, so the caller's list gets reordered. For example,
	 * ["b=[a]", "a=[path=/x]"] registers a first and then b.
	 */
	public static void initCriterionList(ArrayList criterionList)
			throws CriterionException {
		removeCriteria();

		String token;
		int index, cnt = 0, mov = 0;
		String name, value;
		while (true) {
			// mov counts deferrals in a row with no success. When it equals the number of entries
			// left, every remaining entry was retried without progress, which means a cycle or an
			// undefined name.
			if ((criterionList.size() - cnt) == 0) {
				break;
			} else if ((criterionList.size() - cnt) == mov) {
				throw new CriterionException(11,
						"Inconsistent criterion list");
			}

			token = (String) criterionList.get(cnt);
			index = token.indexOf('=');
			name = token.substring(0, index).trim();
			value = token.substring(index + 1).trim();

			try {
				// A duplicate gives error 11 rather than 10, so it is never retried. Entries
				// registered before a failure stay in the table.
				if (criteria.get(name) != null) {
					throw new CriterionException(11,
							"Criterion defined twice: " + name);
				}
				registerCriterion(name, value);
				cnt++;
				mov = 0;
			} catch (CriterionException e) {
				switch (e.getErrorId()) {
				// this is caused by a unknown reference
				// we move the criterion to the end of the list and try later
				case 10:
					Traces.pxlet.logDebug("unknown reference: "
							+ e.getMessage());

					criterionList.add(criterionList.remove(cnt));
					mov++;
					break;

				// cannot ignore this one
				default:
					throw e;
				}
			}
		}
	}

	/**
	 * Registers the given criterion in the table. The manager will be able to
	 * reference it with the given name
	 * 
	 * @param name
	 *            A name to register the criterion with
	 * @param criterion
	 *            The criterion to register
	 */
	public static void registerCriterion(String name, Criterion criterion) {
		criteria.put(name, criterion);
	}

	/**
	 * Removes the criterion with that name while returning it.
	 * 
	 * @param name
	 *            The name of the criterion to remove
	 * @return The criterion which was removed or null if not found
	 */
	public static Criterion removeCriterion(String name) {
		return (Criterion) criteria.remove(name);
	}

	/**
	 * Clears the criterion table.
	 */
	public static void removeCriteria() {
		criteria.clear();
	}

	/**
	 * Returns the criterion that has the given name
	 * 
	 * @param name
	 *            The name of the criterion
	 * @return The criterion for that name or null if not found
	 */
	public static Criterion getCriterion(String name) {
		return (Criterion) criteria.get(name);
	}

	/**
	 * Returns the keys (names) of the registered criteria
	 * 
	 * @return the registered criteria keys
	 */
	public static Enumeration getCriteria() {
		return criteria.keys();
	}

	/**
	 * Registers the given criterion in the table. This function is a
	 * convenience for when the given criterion formula is not already parsed. A
	 * CriterionException is thrown on any parsing error and then the
	 * criterion is not registered.
	 * 
	 * @param criterionName
	 *            A name to register the (parsed) criterion with
	 * @param criterionFormula
	 *            The criterion formula (to be parsed)
	 */
	public static void registerCriterion(String criterionName,
			String criterionFormula) throws CriterionException {
		// If parsing fails, the exception is thrown before anything is put in the table.
		registerCriterion(criterionName, parseCriterion(criterionFormula));
	}

	/**
	 * Parses the given criterion. This is done by removing the marks ( '[' at
	 * the beginning and ']' at the end of the string ). If the string does not
	 * have these marks, an exception is thrown. Then the string is
	 * checked to know which kind of criterion it is. For now there are: 1.
	 * Simple criterion 2. Composed criterion
	 * 
	 * @param s
	 *            The string representing the criterion
	 * @return The parsed criterion
	 */
	public static Criterion parseCriterion(String s) throws CriterionException {
		s = s.trim();
		if (s.length() == 0) {
			throw new CriterionException(20, s);
		}

		// A leading '!' negates the whole bracketed formula and is applied after the operands are
		// combined.
		boolean not = s.charAt(0) == NOT;
		if (not) {
			s = s.substring(1).trim();
		}

		// The shortest accepted form is "[x]", which is three characters.
		if (s.length() < 3) {
			throw new CriterionException(20, s);
		}

		if (s.charAt(0) != '[' || s.charAt(s.length() - 1) != ']') {
			throw new CriterionException(20, s);
		}

		// get rid of the marks
		s = s.substring(1, s.length() - 1).trim();

		int indexAnd = s.indexOf(AND);
		int indexOr = s.indexOf(OR);

		// they can't both be defined
		if ((indexAnd != -1) && (indexOr != -1)) {
			throw new CriterionException(20, s);
		}

		// the simple criterion, like: "path=/http"
		Criterion c = null;
		if (indexAnd == -1) {
			if (indexOr == -1) {
				c = makeCriterion(s);
			}
			// indexOr != -1
			else {
				// A trailing operator would leave an empty second operand. A leading one fails
				// later, in makeCriterion, with an empty first operand.
				if (indexOr == s.length() - 1) {
					throw new CriterionException(20, s);
				}
				String arg1 = s.substring(0, indexOr).trim();
				String arg2 = s.substring(indexOr + 1).trim();
				// Operands go through makeCriterion, so they cannot carry brackets or '!'
				// themselves; those must be given as named criteria.
				Criterion c1 = makeCriterion(arg1);
				Criterion c2 = makeCriterion(arg2);
				c = LogicalORCriterion.getInstance(c1, c2);
			}
		}
		else {
			if (indexAnd == s.length() - 1) {
				throw new CriterionException(20, s);
			}
			String arg1 = s.substring(0, indexAnd).trim();
			String arg2 = s.substring(indexAnd + 1).trim();
			Criterion c1 = makeCriterion(arg1);
			Criterion c2 = makeCriterion(arg2);
			c = LogicalANDCriterion.getInstance(c1, c2);
		}

		if (not) {
			c = LogicalNOTCriterion.getInstance(c);
		}

		return c;
	}

	/**
	 * Builds a simple criterion ("key=value"), the true criterion ("*") or
	 * looks up a registered criterion by name.
	 */
	private static Criterion makeCriterion(String s)
			throws CriterionException {
		if (s.length() == 0) {
			throw new CriterionException(20, s);
		}

		int index = s.indexOf(EQUAL);

		if (index == -1) {
			if ("*".equals(s)) {
				return TrueCriterion.getInstance();
			}
			// An unknown name throws error 10, which initCriterionList treats as a forward
			// reference to retry later.
			Criterion c = (Criterion) criteria.get(s);
			if (c == null) {
				throw new CriterionException(10, s);
			}
			return c;
		}

		if (index == (s.length() - 1)) {
			throw new CriterionException(20, s);
		}

		// the EQUAL sign is present
		String argLeft = s.substring(0, index).trim();
		String argRight = s.substring(index + 1).trim();

		// the left part of the equal sign selects the kind of criterion
		if ("host".equals(argLeft.toLowerCase()))
			return HostCriterion.getInstance(argRight);
		if ("path".equals(argLeft.toLowerCase()))
			return PathCriterion.getInstance(argRight);
		if ("port".equals(argLeft.toLowerCase()))
			return PortCriterion.getInstance(argRight);
		if ("clientip".equals(argLeft.toLowerCase()))
			return ClientIPCriterion.getInstance(argRight);

		throw new CriterionException(20, s);
	}
}
