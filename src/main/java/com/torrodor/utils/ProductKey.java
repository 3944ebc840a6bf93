package com.torrodor.utils;

// Display of IntraVUE's product key; the key is given as "pk,kc" (product key, key code).
public class ProductKey
{
	public static String getPrettyPk(String pkAndKc)
	{
		String pk = pkAndKc == null ? "" : pkAndKc.split(",", -1)[0].trim();
		if (pk.isEmpty())
			return "not found";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pk.length(); i += 5)
		{
			if (i > 0)
				sb.append('-');
			sb.append(pk, i, Math.min(i + 5, pk.length()));
		}
		return sb.toString();
	}

	// nothing known says how a key encodes its node limit
	public static String getLimitFromProductKey(String pkAndKc)
	{
		return "unknown";
	}
}
