/**
 * Builds the "submit score" link. The caller fills the static fields first: baseUrl is the
 * communityURL, the rest are the session values kept in record 0.
 */
final class LinkBuilder
{
	static String baseUrl;
	static long startTime;
	static int firstKeyTime;
	static int firstKeyValue;

	// baseUrl with the score, the language code and the session values as query parameters
	static String build( final int bestScore, final String langCode )
	{
		final StringBuffer url = new StringBuffer( baseUrl );
		url.append( baseUrl.indexOf( '?' ) < 0 ? '?' : '&' );
		url.append( "score=" ).append( bestScore );
		url.append( "&lang=" ).append( langCode );
		url.append( "&start=" ).append( startTime );
		url.append( "&key=" ).append( firstKeyTime );
		url.append( "&keyValue=" ).append( firstKeyValue );
		return url.toString();
	}
}
