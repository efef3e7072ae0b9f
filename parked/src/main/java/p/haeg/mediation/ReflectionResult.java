/*
 * Records one object reached by reflection, together with the path to it, its parent, a depth
 * value and the chain of cached fields that led there. resolveValue replays that chain on another
 * base object through ReflectionUtils2, and can stop short to reach an ancestor. Equality and
 * hashing use only the found object, so two results that reach the same object by different paths
 * are equal.
 */
package p.haeg.mediation;

import com.mibefen.sdk.utils.CachedField;

import java.util.Objects;

public class ReflectionResult<T> {
	public T object;
	public CachedList<CachedField> cachedFields;
	public String path;
	public Object parent;
	public int maxDeep;

	public ReflectionResult() {
	}

	public ReflectionResult(T object, String path, Object parent, int maxDeep) {
		this.object = object;
		this.path = path;
		this.parent = parent;
		this.maxDeep = maxDeep;
	}

	public ReflectionResult(T object, String path,
							CachedList<CachedField> cachedFields, Object parent, int maxDeep) {
		this(object, path, parent, maxDeep);
		this.cachedFields = new CachedList<>(cachedFields);
	}

	public Object getParent() {
		return parent;
	}

	public String getPath() {
		return path;
	}

	public T getObject() {
		return object;
	}

	/**
	 * Drops useParents trailing fields before the replay. For example, with three cached fields
	 * and useParents 1, only the first two are followed, which gives the parent of the found
	 * object. A missing field list, a useParents above the list size, or a failed invocation each
	 * give null.
	 */
	public Object resolveValue(Object baseAd, int useParents) {
		if (cachedFields == null) {
			return null;
		}

		if (useParents > cachedFields.size()) {
			return null;
		}
		ReflectionCallResult result = ReflectionUtils2.invoke(
				AdObjectType.UNCACHEABLE,
				Object.class,
				baseAd,
				"",
				cachedFields.subList(0, cachedFields.size() - useParents),
				false);

		return !result.isSuccess() ? null : result.getValue();
	}

	public CachedList<CachedField> getCachedFields() {
		return cachedFields;
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
		ReflectionResult<?> that = (ReflectionResult<?>) o;
        return Objects.equals(object, that.object);
    }

    @Override
    public int hashCode() {
        return Objects.hash(object);
    }

	@Override
	public String toString() {
		return "ReflectionResult{" +
				"max deep=" + maxDeep + ",\n" +
				"path='" + path + '\'' + ",\n" +
				"parent=" + parent + ",\n" +
				"object=" + object + "\n" +
				'}';
	}
}
