/*
 * Finds models of one type through JPQL queries that pair the type test with an OR of reach
 * conditions. The overloads differ in what they add: a name filter, group membership, or both. The
 * sorted variants take a Spring Data Sort, which is applied on top of the JPQL.
 */
package com.welvaren.repository.editor;

import com.welvaren.domain.editor.Model;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Models of a type that belong to a reference (referenceId, e.g. the parent model) or that the user
 * can reach: created by the user or, for the group variants, by a member of one of the groups.
 * Filters are LIKE patterns matched case-insensitively against the name.
 */
public interface ModelRepository extends JpaRepository<Model, Long> {

    /**
     * Models with no reference at all also come back, so referenceId 5 yields the models under 5
     * plus every unreferenced one. With referenceId null, only the unreferenced ones match,
     * because m.referenceId = null is never true in JPQL.
     */
    @Query("select m from Model m where m.modelType = :modelType and (m.referenceId = :referenceId or m.referenceId is null)")
    List<Model> findModelsByModelTypeAndReferenceIdOrNullReferenceId(@Param("modelType") Integer modelType, @Param("referenceId") Long referenceId);

    /**
     * A model matches if it hangs off the reference or the user created it. A model the user
     * created under some other reference is therefore included too.
     */
    @Query("select m from Model m where m.modelType = :modelType and (m.referenceId = :referenceId or m.createdBy.id = :userId)")
    List<Model> findModelsByReferenceOrAccessibleBy(@Param("userId") Long userId, @Param("modelType") Integer modelType,
            @Param("referenceId") Long referenceId, Sort sort);

    /**
     * The name test sits outside the parentheses, so it applies to both branches of the OR. A
     * model created by the user under another reference still has to match the filter.
     */
    @Query("select m from Model m where m.modelType = :modelType and lower(m.name) like lower(:filter) "
            + "and (m.referenceId = :referenceId or m.createdBy.id = :userId)")
    List<Model> findModelsByReferenceOrAccessibleBy(@Param("userId") Long userId, @Param("modelType") Integer modelType,
            @Param("filter") String filter, @Param("referenceId") Long referenceId, Sort sort);

    /**
     * Widens the creator check to members of any listed group. The subquery collects the ids of
     * those groups' members, so groups 3 and 4 with members 10 and 11 let through models created
     * by 10 or 11.
     */
    @Query("select m from Model m where m.modelType = :modelType and (m.referenceId = :referenceId or m.createdBy.id = :userId "
            + "or m.createdBy.id in (select u.id from Group g join g.users u where g.id in :groupIds))")
    List<Model> findModelsByReferenceOrAccessibleBy(@Param("userId") Long userId, @Param("groupIds") List<Long> groupIds,
            @Param("modelType") Integer modelType, @Param("referenceId") Long referenceId, Sort sort);

    /**
     * Same group widening as the variant above. The name filter is required on every branch of the
     * OR because it stands before the parentheses.
     */
    @Query("select m from Model m where m.modelType = :modelType and lower(m.name) like lower(:filter) and (m.referenceId = :referenceId "
            + "or m.createdBy.id = :userId or m.createdBy.id in (select u.id from Group g join g.users u where g.id in :groupIds))")
    List<Model> findModelsByReferenceOrAccessibleBy(@Param("userId") Long userId, @Param("groupIds") List<Long> groupIds,
            @Param("modelType") Integer modelType, @Param("filter") String filter, @Param("referenceId") Long referenceId, Sort sort);
}
