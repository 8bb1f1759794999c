/*
 * Evaluates a token list with a first-in, first-out queue. An operand token adds a value at the
 * tail. An operator takes its input, then any extra arguments, from the head, and adds its result
 * at the tail. Because this is a queue and not a stack, operators read the oldest pending values
 * first. The answer is whatever sits at the head once all tokens are processed.
 */
package com.taobao.dp.operation;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class ExpressionEvaluator {

	private static String OPERAND = "operand";
	private static String OPERATOR = "operator";

	public static String evaluate(List expreTokens) {

		Queue queue = new LinkedList();
		Iterator it = expreTokens.iterator();

		while (it.hasNext()) {
			ExpressionToken t = (ExpressionToken) it.next();

			String operand = null;
			String operator = null;
			String operation = t.getName();
			String type = t.getType();

			if (type.equals(OPERAND)) {

				String value = null;

				value = ((ExpressionToken) t).getValue();

				// An operand with no literal value names a device field. A field that is unknown,
				// or that resolves to null, is queued as "", so later operators still find the
				// arguments they expect.
				if (value == null) {
					value = (String) OperationFactory.getDeviceField(operation);
					if (value != null) {
						queue.offer(value);
					} else {
						value = "";
						queue.offer(value);
					}
				} else {
					queue.offer(value);
				}
			}

			else if (type.equals(OPERATOR)) {
				operator = operation;

				String result = null;

				OperationRunner runner = new OperationRunner(operator);

				OperationContext context = new OperationContext();

				// The value at the head becomes the operation's input; if the queue is empty, the
				// context value stays null.
				if (queue.size() > 0) {
					operand = (String) queue.poll();
					context.setValue(operand);
				}

				if (operator.equals(OperationFactory.CAT)) {
					// Cat takes two more values: the text to insert, then its position as a
					// decimal string. Example: the queue "abc", "X", "1" gives "aXbc".
					result = runner.run(context, queue.poll(), queue.poll());
				} else if (operator.equals(OperationFactory.MIX)) {
					result = runner.run(context, queue.poll());
				} else if (operator.equals(OperationFactory.SHIFT)) {
					result = runner.run(context);
				} else if (operator.equals(OperationFactory.REVERSE)) {
					result = runner.run(context);
				} else if (operator.equals(OperationFactory.AES)) {
					result = runner.run(context, queue.poll(), queue.poll());
				} else if (operator.equals(OperationFactory.DES)) {
					result = runner.run(context, queue.poll(), queue.poll());
				} else if (operator.equals(OperationFactory.SUB)) {
					result = runner.run(context);
				} else if (operator.equals(OperationFactory.GET_HARD_INFO)) {
					result = runner.run(context);
				} else if ("MD5、SHA1、SHA256、SHA384、SHA512".contains(operator)) {
					// The digest operation reads its algorithm from the context name, not from an
					// argument.
					context.setName(operator);
					result = runner.run(context);
				}

				else {
					result = null;
				}
				// The result is queued even when it is null, as it is for an unknown operator, so
				// a later operator may poll a null input.
				queue.offer(result);
			}
		}

		// Any values still queued behind the head are discarded; an empty token list gives null.
		return (String) queue.poll();
	}
}
