/*
 * Extends Android's SpannableStringBuilder with helpers that attach spans while appending, style
 * the first match of a string and replace text in place. The append calls return this subclass
 * type so they can chain, and appending a null CharSequence is ignored. All spans here use
 * SPAN_INCLUSIVE_EXCLUSIVE, so text inserted at a span's start joins the span and text inserted at
 * its end does not.
 */
package eu.quatavan.util;

import android.text.Spanned;

import java.util.Objects;

public class SpannableStringBuilder extends android.text.SpannableStringBuilder
{
	public static final String END_LINE = "\n";
	public static final String END_SENTENCE = ". ";

	public SpannableStringBuilder()
	{
		super();
	}

	public SpannableStringBuilder(CharSequence text)
	{
		super(text);
	}

	public SpannableStringBuilder append(CharSequence text, Object... what)
	{
		// The spans cover the last text.length() characters, which is exactly the text just
		// appended; each object in what becomes its own span over that range.
		this.append(text);

		for (Object span : what)
			this.setSpan(span, this.length() - text.length(), this.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		return this;
	}

	public boolean setSpan(String text, Object... spans)
	{
		// Searches the plain text, so only the first occurrence is styled; when the text is
		// absent, nothing is set and false is returned.
		int index = toString().indexOf(text);

		if (index > -1)
		{
			for (Object span : spans)
				this.setSpan(span, index, index + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			return true;
		}

		return false;
	}

	@Override
	public SpannableStringBuilder append(char text)
	{
		super.append(text);
		return this;
	}

	@Override
	public SpannableStringBuilder append(CharSequence text)
	{
		// A null value is skipped instead of being passed to the superclass.
		if (null != text)
			super.append(text);

		return this;
	}

	public CharSequence replace(CharSequence search, CharSequence replacement)
	{
		Objects.requireNonNull(search, "(search == null)");
		Objects.requireNonNull(replacement, "(replacement == null)");

		// An equal search and replacement are rejected with a NullPointerException carrying the
		// message shown.
		if (search.toString().contentEquals(replacement))
			throw new NullPointerException("(search == replacement)");

		int index = toString().indexOf(search.toString());

		while (index != -1)
		{
			// Replaces every occurrence, left to right, through the inherited range replace.
			// Example: with search ab and replacement xab, abab becomes xabab and then xabxab.
			this.replace(index, index + search.length(), replacement);
			// continue after the inserted text so a replacement containing the search does not loop forever
			index = toString().indexOf(search.toString(), index + replacement.length());
		}

		return this;
	}

	public CharSequence replaceEach(CharSequence[] searches, CharSequence[] replacements)
	{
		// The arrays must be the same length. Pairs are applied in order over the whole text, so a
		// later search can match text put in by an earlier replacement.
		if (searches.length != replacements.length) throw new IndexOutOfBoundsException();


		for (int index = 0; index < searches.length; index++)
		{
			this.replace(searches[index], replacements[index]);
		}

		return this;
	}
}
