/*
 * Transaction class with id 90 and three requests, Select, Commit and Rollback, each paired with
 * an -Ok reply whose id is one higher. None of them declares fields or overrides argument
 * encoding.
 */
package net.galnenia.nest.mq.amqp;

public interface Transaction extends AMQPClass {

	int CLASSID = 90;
	
	final class Select extends AMQPMethod {
		public static final int METHODID = 10;
	}

	final class SelectOk extends AMQPMethod {
		public static final int METHODID = 11;
	}

	
	final class Commit extends AMQPMethod {
		public static final int METHODID = 20;
	}

	final class CommitOk extends AMQPMethod {
		public static final int METHODID = 21;
	}

	
	final class Rollback extends AMQPMethod {
		public static final int METHODID = 30;
	}


	final class RollbackOk extends AMQPMethod {
		public static final int METHODID = 31;
	}
	
}
