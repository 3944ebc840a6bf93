package com.torrodor.utils;

/**
 * An IP address in numeric order. Text that is not a dotted IPv4 address sorts after all addresses, by its text.
 */
public class IpAddress implements Comparable<IpAddress>
{
	private final String text;
	private final long value;

	public IpAddress(String text)
	{
		this.text = text == null ? "" : text;
		this.value = parse(this.text);
	}

	private static long parse(String text)
	{
		// split drops trailing empty parts, so "1.2.3.4." still parses.
		String[] parts = text.trim().split("\\.");
		if (parts.length != 4)
			return -1;
		long value = 0;
		for (String part : parts)
		{
			try
			{
				int octet = Integer.parseInt(part);
				if (octet < 0 || octet > 255)
					return -1;
				value = value * 256 + octet;
			}
			catch (NumberFormatException e)
			{
				return -1;
			}
		}
		return value;
	}

	// true for a dotted IPv4 address
	public boolean isValid()
	{
		return value >= 0;
	}

	@Override
	public int compareTo(IpAddress other)
	{
		// An invalid address sorts after any valid one; two invalid ones sort by text.
		if (value < 0 || other.value < 0)
			return value >= 0 ? -1 : other.value >= 0 ? 1 : text.compareTo(other.text);
		return Long.compare(value, other.value);
	}

	@Override
	public String toString()
	{
		return text;
	}
}
