/*
 * Index-level shard and replica counts. Both are Integer, so an unset count stays null, and the
 * setters return this for chaining.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class Settings {
	private Integer number_of_shards;// 分片
	private Integer number_of_replicas;// 冗余

	public Integer getNumber_of_shards() {
		return number_of_shards;
	}

	public Settings setNumber_of_shards(Integer number_of_shards) {
		this.number_of_shards = number_of_shards;

		return this;
	}

	public Integer getNumber_of_replicas() {
		return number_of_replicas;
	}

	public Settings setNumber_of_replicas(Integer number_of_replicas) {
		this.number_of_replicas = number_of_replicas;

		return this;
	}

}
