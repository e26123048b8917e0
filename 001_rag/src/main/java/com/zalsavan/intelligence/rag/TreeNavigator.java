package com.zalsavan.intelligence.rag;

import com.zalsavan.cancellation.CancellationToken;

import java.util.List;
import java.util.Objects;

/** Model-backed, provider-neutral navigator for a document tree. */
public interface TreeNavigator {
  /** Returns whether this provider can serve {@code model}. */
  boolean supports(String model);

  /** Chooses one child to open, or stops at the current node. */
  Decision navigate(Request request);

  /**
   * The id is stripped and must not be blank. Title and summary may be empty.
   */
  record Node(String id, String title, String summary) {
    public Node {
      Objects.requireNonNull(id, "id");
      Objects.requireNonNull(title, "title");
      Objects.requireNonNull(summary, "summary");
      id = id.strip();
      if (id.isEmpty()) throw new IllegalArgumentException("tree node id must not be blank");
    }
  }

  /**
   * @param current node whose children are being offered
   * @param candidates children of {@code current}; must not be empty
   * @param remainingVisits positive number of opens left
   */
  record Request(String query, String model, Node current, List<Node> candidates,
      int remainingVisits, CancellationToken cancellationToken) {
    public Request {
      Objects.requireNonNull(query, "query");
      Objects.requireNonNull(model, "model");
      Objects.requireNonNull(current, "current");
      Objects.requireNonNull(cancellationToken, "cancellationToken");
      // The copy means later changes to the caller's list do not affect the request. List.copyOf
      // also rejects null elements.
      candidates = List.copyOf(Objects.requireNonNull(candidates, "candidates"));
      query = query.strip();
      model = model.strip();
      if (query.isEmpty()) throw new IllegalArgumentException("tree-navigation query must not be blank");
      if (model.isEmpty()) throw new IllegalArgumentException("tree-navigation model must not be blank");
      // A node with no children is a leaf and never reaches a provider, so an empty list here is a
      // caller error.
      if (candidates.isEmpty()) {
        throw new IllegalArgumentException(
            "tree-navigation candidates must not be empty \u2014 a node with no children is a leaf "
                + "and ends the descent without consulting a provider");
      }
      if (remainingVisits <= 0) {
        throw new IllegalArgumentException("remainingVisits must be positive: " + remainingVisits);
      }
    }
  }

  /**
   * Descending requires a non-blank node id. Stopping uses the empty string, never null.
   */
  record Decision(boolean descend, String nextNodeId) {
    public Decision {
      Objects.requireNonNull(nextNodeId, "nextNodeId");
      nextNodeId = nextNodeId.strip();
      if (descend && nextNodeId.isEmpty()) {
        throw new IllegalArgumentException("a descending decision must name the node to open");
      }
      if (!descend && !nextNodeId.isEmpty()) {
        throw new IllegalArgumentException("a stopping decision must not name a node: " + nextNodeId);
      }
    }

    /**
     * A blank id passes the null check but is rejected by the constructor.
     */
    public static Decision descend(String nodeId) {
      return new Decision(true, Objects.requireNonNull(nodeId, "nodeId"));
    }

    public static Decision stop() { return new Decision(false, ""); }
  }
}
