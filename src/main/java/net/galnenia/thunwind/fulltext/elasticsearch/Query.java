/*
 * Marker type for every query node: BoolQuery, QueryList and the single-field query classes
 * implement it, and it requires no methods. The annotation ties each query keyword, such as match,
 * term, bool or constant_score, to the class that represents it, so the key range corresponds to
 * RangeQuery. Adding a new query class means adding a matching entry here.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

import net.galnenia.commons.annotation.ClassNameMap;
import net.galnenia.commons.annotation.SerializedTypeInfo;

@SerializedTypeInfo(field = "", map = { 
	@ClassNameMap(name = "${this}", field = "match", type = MatchQuery.class), 
	@ClassNameMap(name = "${this}", field = "term", type = TermQuery.class) 
	, @ClassNameMap(name = "${this}", field = "terms", type = TermsQuery.class)
	, @ClassNameMap(name = "${this}", field = "range", type = RangeQuery.class)
	, @ClassNameMap(name = "${this}", field = "multi_match", type = MultiMatchQuery.class)
	, @ClassNameMap(name = "${this}", field = "match_phrase", type = MatchPhraseQuery.class)
	, @ClassNameMap(name = "${this}", field = "match_phrase_prefix", type = MatchPhrasePrefixQuery.class)
	, @ClassNameMap(name = "${this}", field = "prefix", type = PrefixQuery.class)
	, @ClassNameMap(name = "${this}", field = "wildcard", type = WildcardQuery.class)
	, @ClassNameMap(name = "${this}", field = "regexp", type = RegexpQuery.class)
	, @ClassNameMap(name = "${this}", field = "bool", type = BoolQuery.class)
	, @ClassNameMap(name = "${this}", field = "exists", type = ExistsQuery.class)
	, @ClassNameMap(name = "${this}", field = "dis_max", type = DisMaxQuery.class)
	, @ClassNameMap(name = "${this}", field = "constant_score", type = ConstantScore.class)
})
public interface Query {

}
