package cz.garvidex.lukas.chmupocasi.forecast.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each phrase is stored as a map key for its first character plus a node prefix holding the rest.
 * One key can hold several nodes. A node's action marks the end of a phrase.
 */
class PhraseTrie<State> {
	public interface Callback<State> {
		void accept(State state);
	}

	private static class Node<State> {
		String prefix;
		Map<Character, List<Node<State>>> children = new HashMap<Character, List<Node<State>>>();
		Callback<State> action = null;

		private Node(String prefix, Callback<State> action) {
			this.prefix = prefix;
			this.action = action;
		}

		private Node() {
		}
	}

	private Node<State> root = new Node<State>();

	/**
	 * Compares literally, with no special meaning for '.' or '?', so patterns share nodes only
	 * where their text is equal.
	 */
	private int commonPrefixLength(String str, int strPos, String prefix) {
		int length = Math.min(str.length() - strPos, prefix.length());
		int result = 0;
		while (length-- != 0)
			if (str.charAt(strPos++) == prefix.charAt(result))
				++result;
			else
				break;
		return result;
	}

	// '.' in the pattern matches any character, '?' an optional one before the next pattern character
	private int matchPattern(String str, int strPos, String prefix) {
		// Returns the position in str just past the match, or 0 on failure, including when str
		// ends early. Callers pass strPos of at least 1, so 0 is never a real end. A '?' in last
		// place always fails.
		try {
			int length = prefix.length();
			for (int i = 0; i < length; ++i) {
				if (str.charAt(strPos++) != prefix.charAt(i))
					if (prefix.charAt(i) != '.')
						if (prefix.charAt(i) != '?')
							return 0;
						else {
							if (i == length - 1)
								return 0;
							char strChar = str.charAt(strPos - 1);
							char prefixCharNext = prefix.charAt(i + 1);
							// The optional character is absent, so step back and let the next
							// pattern character compare this one.
							if (strChar == prefixCharNext)
								--strPos;
							else
								if (str.charAt(strPos) != prefixCharNext)
									return 0;
						}
			}
			return strPos;
		} catch (StringIndexOutOfBoundsException e) {
			return 0;
		}
	}

	/**
	 * The phrase must not be empty, since its first character is read unchecked.
	 */
	public void add(String phrase, Callback<State> action) {
		Node<State> currentNode = this.root;
		List<Node<State>> childList;
		int phrasePos = 0;

		while (true) {
			++phrasePos;
			Character nextChar = phrase.charAt(phrasePos - 1);
			if ((childList = currentNode.children.get(nextChar)) == null) {
				List<Node<State>> newChildList = new ArrayList<Node<State>>();
				newChildList.add(new Node<State>(phrase.substring(phrasePos), action));
				currentNode.children.put(nextChar, newChildList);
				return;
			}
			int nodeMatchIndex = -1;
			int maxCommonLength = 0;
			for (int i = 0; i < childList.size(); ++i) {
				int commonLength = commonPrefixLength(phrase, phrasePos, childList.get(i).prefix);
				if (commonLength > maxCommonLength) {
					maxCommonLength = commonLength;
					nodeMatchIndex = i;
				}
			}
			if (maxCommonLength == 0) {
				childList.add(new Node<State>(phrase.substring(phrasePos), action));
				return;
			}
			currentNode = childList.get(nodeMatchIndex);
			if (maxCommonLength == currentNode.prefix.length()) {
				phrasePos += maxCommonLength;
				// A repeated phrase, or one that is the shared part of earlier ones, ends here.
				if (phrasePos == phrase.length()) {
					currentNode.action = action;
					return;
				}
				continue;
			}
			// maxCommonLength < currentNode.prefix.length()
			Node<State> oldChildNode = currentNode;
			// Example: a child under 'a' has prefix "bcd" and "abxy" is inserted, giving the
			// common part "b". It becomes a→"b" with children c→"d" (the old node, action kept)
			// and x→"y" (the new action).
			// Create a new node with the common part
			Node<State> commonNode = new Node<State>(currentNode.prefix.substring(0, maxCommonLength), null);
			phrasePos += maxCommonLength;
			// Create a new list for oldChildNode
			List<Node<State>> oldChildNodeList = new ArrayList<Node<State>>();
			oldChildNodeList.add(oldChildNode);
			commonNode.children.put(oldChildNode.prefix.charAt(maxCommonLength), oldChildNodeList);
			// A phrase that ends inside the prefix puts its action on the common part.
			if (phrasePos == phrase.length())
				commonNode.action = action;
			else {
				Node<State> newNode = new Node<State>(phrase.substring(phrasePos + 1), action);
				List<Node<State>> newNodeList = new ArrayList<Node<State>>();
				newNodeList.add(newNode);
				commonNode.children.put(phrase.charAt(phrasePos), newNodeList);
			}
			// The old node loses the common part and the character that now keys it.
			currentNode.prefix = currentNode.prefix.substring(maxCommonLength + 1);
			childList.set(nodeMatchIndex, commonNode);
			return;
		}
	}

	public static class Match<State> {
		Callback<State> action;
		int end;

		public Match(Callback<State> action, int end) {
			this.action = action;
			this.end = end;
		}
	}

	/**
	 * At each node, takes the first child under the lowercased character or under '.' whose
	 * pattern matches, with no backtracking to other children. Only the key character is
	 * lowercased, so case matters in the rest. Returns the deepest action passed with the end of
	 * its phrase, or null when none was reached.
	 */
	public Match<State> find(String text, int start) {
		Node<State> currentNode = this.root;
		int textLength = text.length();
		List<Node<State>> matchingNodes = new ArrayList<Node<State>>();
		Node<State> bestMatch = currentNode;
		int bestEnd = start;
		while (start < textLength) {
			matchingNodes.clear();
			List<Node<State>> charMatches = currentNode.children.get(Character.toLowerCase(text.charAt(start)));
			List<Node<State>> wildcardMatches = currentNode.children.get('.');
			if (charMatches == null && wildcardMatches == null)
				break;
			if (charMatches != null)
				matchingNodes.addAll(charMatches);
			if (wildcardMatches != null)
				matchingNodes.addAll(wildcardMatches);
			boolean found = false;
			for (Node<State> node : matchingNodes) {
				int matchEnd = this.matchPattern(text, start + 1, node.prefix);
				if (matchEnd > 0) {
					found = true;
					currentNode = node;
					start = matchEnd;
					break;
				}
			}
			if (found && (currentNode.action != null)) {
				bestMatch = currentNode;
				bestEnd = start;
			}
			if (!found) {
				break;
			}
		}
		currentNode = bestMatch;
		if (currentNode.action == null)
			return null;
		return new Match<State>(currentNode.action, bestEnd);
	}

}
