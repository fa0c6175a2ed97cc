/*
 * Declares the REST operations on indices, mappings and documents as abstract methods. Each one is
 * annotated with an HTTP method and a path template whose placeholders are filled from its @Path
 * parameters, while @Param and @RequestBody arguments supply the routing value and the body.
 * create builds the concrete client through ServiceCall for a given server, with a CallLog
 * listener. The concrete methods adapt inputs and results: createIndex wraps a bare mapping in an
 * Index, and getMapping unwraps the per-index map and turns a missing index into null.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

import java.util.Map;

import net.galnenia.nest.restful.Call;
import net.galnenia.nest.restful.CallLog;
import net.galnenia.nest.restful.Fail;
import net.galnenia.nest.restful.HttpMethod;
import net.galnenia.nest.restful.Param;
import net.galnenia.nest.restful.Path;
import net.galnenia.nest.restful.RequestBody;
import net.galnenia.nest.restful.Return;
import net.galnenia.nest.restful.ServiceCall;

@Fail(code = "status", message = "error")
public abstract class ElasticSearchClient {

	@Call(path = "/{indexName}", method = HttpMethod.PUT)
	public abstract void createIndex(@Path("indexName") String indexName, @RequestBody Index index) throws ElasticSearchException;

	public void createIndex(String indexName, Mapping mapping) throws ElasticSearchException {
		createIndex(indexName, new Index(mapping));
	}

	@Call(path = "/{indexName}", method = HttpMethod.DELETE)
	public abstract void deleteIndex(@Path("indexName") String indexName) throws ElasticSearchException;

	@Call(path = "/{indexName}/_mapping", method = HttpMethod.GET)
	public abstract Map<String, Index> getMapping0(@Path("indexName") String indexName) throws ElasticSearchException;

	/**
	 * Reads the mapping response, which is keyed by index name, and returns only the mappings of
	 * the requested index. A null response, or a map without that name, also gives null; for
	 * example, asking for docs when the map holds only docs_v2 returns null.
	 */
	public Mapping getMapping(String indexName) throws ElasticSearchException {
		try {
			Map<String, Index> map = getMapping0(indexName);
			if (map == null) return null;

			Index index = map.get(indexName);
			if (index == null) return null;

			return index.getMappings();

		} catch (ElasticSearchException ex) {
			if ("404".equals(ex.getStatus())) {// 索引不存在
				return null;
			}

			// Any failure other than status 404 is passed on unchanged to the caller.
			throw ex;
		}
	}

	@Call(path = "/{indexName}/_mapping", method = HttpMethod.PUT)
	public abstract void setMapping(@Path("indexName") String indexName, @RequestBody Mapping mapping) throws ElasticSearchException;

	@Call(path = "/{indexName}/_doc/{id}", method = HttpMethod.PUT)
	public abstract void putDocument(@Path("indexName") String indexName, @Path("id") String id, @Param("routing") String routing, @RequestBody Map<String, Object> document)
			throws ElasticSearchException;

	@Call(path = "/{indexName}/_doc/{id}", method = HttpMethod.POST)
	public abstract void postDocument(@Path("indexName") String indexName, @Path("id") String id, @Param("routing") String routing, @RequestBody Map<String, Object> document)
			throws ElasticSearchException;

	@Call(path = "/{indexName}/_doc", method = HttpMethod.POST)
	@Return("_id")
	public abstract String postDocument(@Path("indexName") String indexName, @Param("routing") String routing, @RequestBody Map<String, Object> document) throws ElasticSearchException;

	@Return("_source")
	@Call(path = "/{indexName}/_doc/{id}", method = HttpMethod.GET)
	public abstract Map<String, Object> getDocument(@Path("indexName") String indexName, @Path("id") String id) throws ElasticSearchException;

	@Call(path = "/{indexName}/_doc/{id}", method = HttpMethod.DELETE)
	public abstract void deleteDocument(@Path("indexName") String indexName, @Path("id") String id) throws ElasticSearchException;

	@Call(path = "/{indexName}/_doc/_search", method = HttpMethod.GET)
	@Return("hits")
	public abstract Hits search(@Path("indexName") String indexName, @Param("routing") String routing, @RequestBody Search search) throws ElasticSearchException;

	@Call(path = "/{indexName}/_doc/_count", method = HttpMethod.GET)
	@Return("count")
	public abstract Long count(@Path("indexName") String indexName, @Param("routing") String routing, @RequestBody Search search) throws ElasticSearchException;

	/**
	 * Each call builds a separate client bound to the given server.
	 */
	public static ElasticSearchClient create(String server) throws Exception {
		ServiceCall<ElasticSearchClient> call = new ServiceCall<ElasticSearchClient>(ElasticSearchClient.class);
		call.setServer(server);
		call.setListener(new CallLog());
		return call.create();
	}
}
