/*
 * Spring Data JPA repository for comments, returning a task's comments in the order given by the
 * caller's Sort.
 */
package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.Comment;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;

public interface CommentRepository extends JpaRepository<Comment, Long> {

    List<Comment> findByTaskId(String taskId, Sort sort);

}
