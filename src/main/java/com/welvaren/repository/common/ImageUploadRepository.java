/*
 * Image uploads keyed by Long id, with only the inherited JpaRepository operations.
 */
package com.welvaren.repository.common;

import com.welvaren.domain.common.ImageUpload;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ImageUploadRepository extends JpaRepository<ImageUpload, Long> {

}
