// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.formula.excel;

import java.util.List;

import kd.bos.entity.function.UDFunctionVisitor;

/** A parsed formula node. Literals, variables, operators and function calls (FunCall). */
public abstract class Expr {

    /** Walks the tree; the visitor sees every function call. */
    public void accept(UDFunctionVisitor visitor) {
        for (Expr child : children()) {
            child.accept(visitor);
        }
    }

    protected List<Expr> children() {
        return List.of();
    }

    /** A number, text, boolean or null written in the formula. */
    public static class Literal extends Expr {
        private final Object value;

        public Literal(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    /** A field reference such as {@code entryentity.qty} or {@code {org.name}}. */
    public static class Var extends Expr {
        private final String name;

        public Var(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** An operator with one (op, left=null) or two operands. */
    public static class Op extends Expr {
        private final String op;
        private final Expr left;
        private final Expr right;

        public Op(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        public String getOp() {
            return op;
        }

        public Expr getLeft() {
            return left;
        }

        public Expr getRight() {
            return right;
        }

        @Override
        protected List<Expr> children() {
            return left == null ? List.of(right) : List.of(left, right);
        }
    }
}
